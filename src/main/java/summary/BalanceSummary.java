package summary;

/**
 * Three totals of a report: the whole sum and its positive and negative parts.
 */
public class BalanceSummary {
    public double total = 0;
    public double positiveTotal = 0;
    public double negativeTotal = 0;
}
