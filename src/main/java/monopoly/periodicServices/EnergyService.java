package monopoly.periodicServices;

/**
 * 5 * 60 * 1000 is 300000 ms, so one point every five minutes.
 */
public class EnergyService {

    /** ms between two energy points */
    public static final long energyRegenerationRate = 5 * 60 * 1000;
}
