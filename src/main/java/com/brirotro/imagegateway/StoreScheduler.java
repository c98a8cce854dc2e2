/*
 * Runs a background thread that, on each polling interval, submits one
 * StoreProcessImage.processImages pass to a thread pool and waits for it up to a time limit. start
 * creates that thread, and stop clears the scheduling flag, shuts down the pool and interrupts the
 * thread, so start must come first. The Scheduler constructor sets the flag to true, and its loop
 * runs until stop clears it. Because the loop waits on each pass before sleeping, passes from one
 * scheduler run one after another.
 */
package com.brirotro.imagegateway;

import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.Defines;
import com.brirotro.logging.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StoreScheduler {

    private boolean _isScheduling = false;
    private ApplicationProperties _appProps = null;
    private Logger _storeLogger = null;
    private ExecutorService _executor = null;
    private Thread _scheduleThread = null;
    
    public StoreScheduler() {
        _appProps = ApplicationProperties.getApplicationProperties();
        _storeLogger = _appProps.getAppStoreLogger();
        // No core threads and a SynchronousQueue mean tasks are never queued: each submit gets a
        // new or idle thread, up to 5, and idle threads end at once with zero keep-alive.
        _executor = new ThreadPoolExecutor(0, 5, 
                0L, TimeUnit.MILLISECONDS, 
                new SynchronousQueue<Runnable>());
    }

    /**
     * Start the monitoring of directories 
     */
    public void start() {
        _storeLogger.info("<<< STARTING STORE SCHEDULER IMAGE PROCESSING  >>>");
        Scheduler scheduler = new Scheduler();
        _scheduleThread = new Thread(scheduler);
        _scheduleThread.start();
    }
    
    /**
     * Stop the processing of messages
     * 
     */
    public void stop() {
        _storeLogger.info("<<< STOPPING STORE SCHEDULER IMAGE PROCESSING >>>");
        _isScheduling = false;
        _executor.shutdown();
        // The interrupt wakes the loop from its sleep so it can see the cleared flag.
        _scheduleThread.interrupt();
    }    

    private final class Scheduler implements Runnable {
        
        private final Object MUTEX_STORE = new Object();
        private final int MAXTRANSACTIONS = 1;
        private final int POLLING_MINIMUM = 10;
        private final int POLLING_MAXIMUM = 60;
        private final int MIN_TRANSACTION_TIMEOUT = 5;
        private long polling = 10;
        private long taskTimeOut = 5;
        private int storeTransactionCount = 0;
        
        /**
         * The task timeout is in minutes and has a floor of 5, so "3" becomes 5 minutes in
         * milliseconds. The polling value is in seconds and reset to 10 when outside 10–60, so 90
         * becomes 10 and 30 stays 30. StoreProcessImage reads the same polling property as its
         * folder quiet time, with no range check there.
         */
        Scheduler() {
            String value = _appProps.getProperty("img.server.store.maxtime.task", 
                                                String.valueOf(MIN_TRANSACTION_TIMEOUT));
            int timeoutMinutes = Defines.getInteger(value);
            if (timeoutMinutes < MIN_TRANSACTION_TIMEOUT) {
                timeoutMinutes = MIN_TRANSACTION_TIMEOUT;
            }
            taskTimeOut = Defines.getMillisFromMinutes(timeoutMinutes);
            
            // get the polling time this is how many seconds will 
            // we allow to pass before sending another store request
            value = _appProps.getProperty("img.server.store.polling", 
                                                String.valueOf(POLLING_MINIMUM));
            int pollingSeconds = Defines.getInteger(value);
            if ((pollingSeconds < POLLING_MINIMUM) || (pollingSeconds > POLLING_MAXIMUM)) {
                pollingSeconds = POLLING_MINIMUM;
            }
            polling = Defines.getMillisFromSeconds(pollingSeconds);
            storeTransactionCount = 0;
            _isScheduling = true;
        }
        
        @Override
        public void run() {
            _storeLogger.info("Store Scheduling running every  " + polling + " seconds");
            while (_isScheduling) {
                // have we got a transaction in progress
                if (storeTransactionCount < MAXTRANSACTIONS) {
                    String response = "<<< ERROR RESPONSE FROM STORE STORE SERVER >>>";
                    Future future = _executor.submit(new Callable() {
                        @Override
                        public String call() throws Exception {
                            StoreTransaction storetrans = new StoreTransaction();
                            return storetrans.start();
                        }
                        
                    });
                    try {
                        synchronized(MUTEX_STORE) {
                            storeTransactionCount++;
                        }
                        _storeLogger.fine("<<< STARTING STORE TRANSACTION PROCESSING >>>");
                        // Waits at most taskTimeOut ms; a timeout, an interrupt or an exception
                        // thrown inside the pass is logged at fine level and the loop goes on.
                        response = (String)future.get(taskTimeOut, TimeUnit.MILLISECONDS);
                        _storeLogger.fine(response);
                        _storeLogger.fine("");
                    } catch (InterruptedException ex) {
                        _storeLogger.fine("<<< InterruptedException: STORE TRANSACTION THREAD EXECUTION FAILED. " + ex.getMessage() + " >>>");
                    } catch (ExecutionException ex) {
                        _storeLogger.fine("<<< ExecutionException: STORE TRANSACTION THREAD EXECUTION FAILED. " + ex.getMessage() + " >>>");
                    } catch (TimeoutException ex) {
                        _storeLogger.fine("<<< TimeoutException: STORE TRANSACTION THREAD EXECUTION FAILED. " + ex.getMessage() + " >>>");
                    }finally {
                        synchronized(MUTEX_STORE) {
                            storeTransactionCount--;
                        }
                        // cancel(true) interrupts the worker if the pass is still running after a
                        // timeout and has no effect on a finished one.
                        future.cancel(true);
                    }
                } else {
                    _storeLogger.fine("<<< TRANSACTION ALREADY IN PROGRESS FOR STORE MESSAGE" + storeTransactionCount);
                }
                
                try {
                    // The sleep starts after the pass ends, so the time between pass starts is the
                    // pass time plus the polling interval.
                    Thread.sleep(polling);
                } catch (InterruptedException ex) {
                    _storeLogger.info(ex.getMessage());
                }
            }
        }
        
    }
    
    /**
     * Each pass builds a new StoreProcessImage, so store paths and polling are read again from
     * application properties every time.
     */
    private final class StoreTransaction {
        
        StoreTransaction() {
            // do nothing 
        }
     
        public String start() throws ExecutionException {
            
            _storeLogger.fine("Store Locking Thread " + Thread.currentThread().getId());
            StoreProcessImage storeProcessImage = new StoreProcessImage();
            storeProcessImage.processImages();
            
            return "<<< STORE PROCESSING TRANSACTION COMPLETED >>>";
        }
    }
}
