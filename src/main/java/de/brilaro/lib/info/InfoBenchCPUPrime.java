/*
 * CPU benchmark that counts the primes below 10000 by trial division on the calling thread. It
 * times the run with InfoTimed's timer and reports progress for each tested number before calling
 * onDone.
 */
package de.brilaro.lib.info;

/**
 * This benchmark needs a timer
 */
public class InfoBenchCPUPrime extends InfoTimed {

    private long mElapsedTime;
    private long mFoundPrimeNumbers;

    public InfoBenchCPUPrime() {
        super(TYPE_BENCH_CPU_PRIME);
    }

    @Override
    protected void gatherInformation(StatusListener l) {
        final float toFind=10000.0f;
        int foundPrimes=0;
        timerStart();
        // Tests 0 to 9999; progress runs from 0 to 0.9999, so 1.0 is sent separately after the
        // loop.
        for(int i=0;i<toFind;i++){
            if(isPrime(i)){
                foundPrimes++;
            }
            l.onStatus(i/toFind);
        }
        l.onStatus(1.0f);
        // toString treats this value as milliseconds.
        mElapsedTime=timerStop();
        mFoundPrimeNumbers=foundPrimes;
        l.onDone();
    }

    /**
     * probably not the fastest way to find primes
     * @return true if prime number
     */
    private final boolean isPrime(final int p){
        // Trial division by every number from 2 to p-1, so 9 stops at 3; below 10000 this finds
        // 1229 primes.
        if(p>1){
            if(p==2) return true;
            for(int i=2;i<p;i++){
                if(p%i==0) return false;
            }
            return true;
        }else
            return false;
    }

    public long getElapsedTime(){
        return mElapsedTime;
    }

    public long getFoundPrimeNumbers(){
        return mFoundPrimeNumbers;
    }

    @Override
    public String toString(){
        return "Es wurden "+mFoundPrimeNumbers+" Primzahlen in "+mElapsedTime/1000.0f+"s gefunden.";
    }
}
