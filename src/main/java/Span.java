/**
 * Holds public start and end longs; the cache argument is not kept.
 */
final class Span {

    public long start;

    public long end;

    public Span(TimedCache cache, long start, long end) {
        this.start = start;
        this.end = end;
    }
}
