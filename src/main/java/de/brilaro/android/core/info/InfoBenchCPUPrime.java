/*
 * Runs a fixed CPU benchmark that counts the primes below 10000 by trial division. The run is
 * timed with the timerStart and timerStop methods inherited from InfoTimed, and progress is
 * reported for each number checked. Gathering is synchronous, so the count and elapsed time can be
 * read once onDone has been called. toString treats the elapsed time as milliseconds.
 */
package de.brilaro.android.core.info;

/**
 * Bei diesem Monitor geht es darum einen Primzahl Test auf dem System laufen zu lassen.
 * 
 * 
 */
public class InfoBenchCPUPrime extends InfoTimed
{
    private long mElapsedTime;
    private long mFoundPrimeNumbers;

    public InfoBenchCPUPrime()
    {            
        super(Info.TYPE_BENCH_CPU_PRIME);
    }

    @Override
    protected void gatherInformation(StatusListener listener)
    {
        int counter = 0;
        timerStart();
        // Reports progress from 0 up to 0.9999 in steps of 0.0001, then reports exactly 1 after
        // the loop. The listener therefore receives 10001 status calls before onDone.
        for (int i = 0; i < 10000; i++)
        {
            if (isPrime(i))
            {
                counter++;
            }
            listener.onStatus((float) i / 10000f);
        }
        listener.onStatus(1);
        mElapsedTime = timerStop();
        mFoundPrimeNumbers = counter;
        listener.onDone();
    }


    /**
     * Tries every divisor from 2 to prim-1, so the cost grows linearly with prim. For example 9
     * fails at 3, while 7 finds no divisor and is prime. Below 10000 the count comes to 1229.
     */
    private final boolean isPrime(int prim)
    {
        if (prim <= 1)
            return false;
        if (prim == 2)
            return true;
        for (int i = 2; i < prim; i++)
            if (prim % i == 0)
                return false;
        return true;
    }

    public long getElapsedTime()
    {
        return mElapsedTime;
    }

    public long getFoundPrimeNumbers()
    {
        return mFoundPrimeNumbers;
    }


    @Override
    public String toString()
    {
        // For example, 1229 primes and 850 elapsed give "Es wurden 1229 Primzahlen in 0.85s
        // gefunden."
        return "Es wurden " + mFoundPrimeNumbers + " Primzahlen in " + ((float) mElapsedTime / 1000f) + "s gefunden.";
    }
    
    @Override
    public Object getSuccesValue(Item item)
    {
        return false;
    }

}
