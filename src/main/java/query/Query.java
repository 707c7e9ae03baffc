package query;

/** A background operation whose result becomes a reply value. */
public interface Query {
    Object call() throws Exception;
}
