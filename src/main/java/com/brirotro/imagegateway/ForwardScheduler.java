/*
 * Runs forwarding on a timer. start logs the cached forward connection in once and launches a
 * Scheduler thread. On each polling interval that thread submits one ForwardTransaction to a small
 * thread pool and waits for it, up to a configured timeout. Each transaction pings the connection,
 * logs in again if the ping fails, and hands the connection to ImageForward to send the queued
 * images. The _isScheduling flag ends the loop: the Scheduler constructor sets it and stop clears
 * it, and stop also shuts the pool down and interrupts the scheduler thread.
 */
package com.brirotro.imagegateway;

import com.transfer.mm2.StoreDicomV2Request;
import com.brirotro.client.ClientConnectionsMap;
import com.brirotro.client.RemoteException;
import com.brirotro.imagegateway.common.ApplicationProperties;
import com.brirotro.imagegateway.common.CompanyConnection;
import com.brirotro.imagegateway.common.Defines;
import com.brirotro.logging.Logger;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ForwardScheduler {

    /**
     * Loop condition for Scheduler.run; it becomes true when a Scheduler is built and false only
     * in stop.
     */
    private boolean           _isScheduling  = false;
    private ApplicationProperties  _appProps      = null;
    private Logger            _forwardLogger = null;
    /**
     * Pool with no core threads, at most five threads and a direct hand-off queue. Each submit
     * either reuses an idle thread or starts a new one, and with a zero keep-alive, excess idle
     * threads end at once. A submit made while five threads are busy is rejected instead of
     * queued.
     */
    private ExecutorService     _executor      = null;
    private Thread            _scheduleThread = null;



    public ForwardScheduler() {

        this._appProps = ApplicationProperties.getApplicationProperties();
        this._forwardLogger  = this._appProps.getAppFwdLogger();

        /*
         * corePoolSize -  the number of threads to keep in the pool, even if they are idle, unless allowCoreThreadTimeOut is set
         * maximumPoolSize - the maximum number of threads to allow in the pool
         * keepAliveTime - when the number of threads is greater than the core, this is the maximum time that excess idle threads will wait for new tasks before terminating.
         * unit - the time unit for the keepAliveTime argument
         * workQueue - the queue to use for holding tasks before they are executed.
         *
         */
        this._executor = new ThreadPoolExecutor(0, 5, 0L, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());

    }


    /**
     * A login failure is only logged and the scheduler still starts. Each ForwardTransaction pings
     * and logs in again before forwarding, so a server that is down at start-up is retried on
     * every poll.
     */
    public void start() {

        this._forwardLogger.info("<<< STARTING FORWARD SCHEDULER >>>");


        // Get the cached web_mgr connection and log it in.

        ClientConnectionsMap connectionsMap = (ClientConnectionsMap)this._appProps.get("web_mgr");
        CompanyConnection    connection     = (CompanyConnection)connectionsMap.getClientConnection("fwdconnect");

        try {
            connection.mmLogin();
            this._forwardLogger.fine("LOG IN SID: " + connection.getServerSessionID());

        } catch(IOException | RemoteException ex) {

            this._forwardLogger.info("Unable to log into server as: " + connection.getUser());
        }



        // Launch the Forward Scheduler on its own thread
        Scheduler scheduler = new Scheduler();
        this._scheduleThread = new Thread(scheduler);
        this._scheduleThread.start();

    }


    /**
     * The flag is cleared first so that when the interrupt wakes the thread from its sleep, the
     * loop test fails and run returns. shutdown lets a running transaction finish but refuses new
     * submissions. This must follow start, because _scheduleThread is null before it.
     */
    public void stop() {

        this._forwardLogger.info("<<< STOPPING FORWARD SCHEDULER >>>");

        this._isScheduling   = false;
        this._executor.shutdown();

        this._scheduleThread.interrupt();

    }



    private final class Scheduler implements Runnable {

        /**
         * Guards forwardTransactionCount. The count is raised before waiting on a transaction and
         * lowered in the finally block, so it returns to its prior value whether the wait
         * succeeds, fails or times out.
         */
        private final Object  MUTEX_FWD               = new Object();
        private final int     MAXTRANSACTIONS         = 1;
        private final int     POLLING_MINIMUM         = 30;
        private final int     POLLING_MAXIMUM         = 90;
        private final int     MIN_TRANSACTION_TIMEOUT = 5;


        private long polling               = POLLING_MINIMUM;
        private long  taskTimeOut          = MIN_TRANSACTION_TIMEOUT;
        private int   forwardTransactionCount  = 0;


        /**
         * Reads both settings, using their minimums as defaults. The timeout is only raised to the
         * minimum: 3 minutes becomes 5, and 20 stays 20. The polling value must lie between 30 and
         * 90 seconds or it falls back to 30 rather than to the nearer bound: 120 becomes 30, and
         * 45 stays 45. Both are then held in milliseconds.
         */
        Scheduler() {

            // If a Forward Transaction thread does not complete the work within this many minutes then
            // the transaction is cancelled and the thread is killed.
            String value = ForwardScheduler.this._appProps.getProperty("img.server.fwd.maxtime.task", String.valueOf(MIN_TRANSACTION_TIMEOUT));
            int timeoutMinutes = Defines.getInteger(value);

            if( timeoutMinutes < MIN_TRANSACTION_TIMEOUT ) {
                timeoutMinutes = MIN_TRANSACTION_TIMEOUT;
            }

            this.taskTimeOut  = Defines.getMillisFromMinutes(timeoutMinutes);


            // This is how often we poll the filesystem for Forward TX
            value = ForwardScheduler.this._appProps.getProperty("img.server.fwd.polling", String.valueOf(POLLING_MINIMUM));
            int pollingSeconds = Defines.getInteger(value);


            if( pollingSeconds < POLLING_MINIMUM || pollingSeconds > POLLING_MAXIMUM ) {
                pollingSeconds = POLLING_MINIMUM;
            }

            this.polling = Defines.getMillisFromSeconds(pollingSeconds);

            this.forwardTransactionCount = 0;
            // Set here, before the thread starts, so the first loop test in run already sees true.
            ForwardScheduler.this._isScheduling = true;
        }


        @Override
        public void run() {

            ForwardScheduler.this._forwardLogger.info("Forward Scheduling running every  " + this.polling + " seconds");

            while( ForwardScheduler.this._isScheduling  ) {

                if( this.forwardTransactionCount < MAXTRANSACTIONS  ) {


                    String response = "<<< ERROR RESPONSE FROM FORWARD SERVER >>>";

                    // The work runs on a pool thread while this thread blocks in future.get below,
                    // so the scheduler waits for each transaction before its next sleep.
                    Future future = ForwardScheduler.this._executor.submit(new Callable() {
                        @Override
                        public String call() throws Exception {
                            ForwardTransaction fwdtrans =  new ForwardTransaction();
                            return fwdtrans.start();
                        }
                    });


                    try {

                        synchronized (MUTEX_FWD) {
                            this.forwardTransactionCount++;
                        }

                        ForwardScheduler.this._forwardLogger.fine("<<< STARTING FORWARD TRANSACTION PROCESSING >>>");
                        // Waits at most taskTimeOut. A timeout, an interrupt, or an exception
                        // thrown inside ForwardTransaction.start lands in the catch blocks below
                        // and is only logged at fine level; the loop then sleeps and tries again.
                        response = (String)future.get(this.taskTimeOut, TimeUnit.MILLISECONDS);
                        ForwardScheduler.this._forwardLogger.fine(response);
                        ForwardScheduler.this._forwardLogger.fine("");

                    } catch(InterruptedException ex) {

                        ForwardScheduler.this._forwardLogger.fine("<<< InterruptedException: FORWARD TRANSACTION THREAD EXECUTION FAILED. " + ex.getMessage() + " >>>");

                    } catch(ExecutionException ex) {

                        ForwardScheduler.this._forwardLogger.fine("<<< ExecutionException: FORWARD TRANSACTION THREAD EXECUTION FAILED. " + ex.getMessage() + " >>>");

                    } catch(TimeoutException ex) {

                        ForwardScheduler.this._forwardLogger.fine("<<< TimeoutException: FORWARD TRANSACTION THREAD EXECUTION FAILED. " + ex.getMessage() + " >>>");

                    } finally {

                        synchronized (MUTEX_FWD) {
                            this.forwardTransactionCount--;
                        }

                        // Cancelling with interruption asks a transaction still running after a
                        // timeout or interrupt to stop; on a completed future it has no effect.
                        future.cancel(true);
                    }


                } else {

                    ForwardScheduler.this._forwardLogger.fine("<<< TRANSACTION ALREADY IN PROGRESS FOR FORWARD MESSAGE" + this.forwardTransactionCount);
                }


                try {
                    // An interrupt here, such as the one stop sends, is logged and the loop
                    // condition is rechecked at once.
                    Thread.sleep(this.polling);

                } catch(InterruptedException ex) {
                    ForwardScheduler.this._forwardLogger.info(ex.getMessage());
                }
            }
        }

    }




    private final class ForwardTransaction  {


        ForwardTransaction()  {

        }



        /**
         * Both return paths give the same completion text, whether forwarding ran or login failed,
         * so failures show only in the logs. Exceptions thrown by ImageForward reach the scheduler
         * wrapped in an ExecutionException.
         */
        public String start() throws ExecutionException {

            ForwardScheduler.this._forwardLogger.fine("Forward locking thread " + Thread.currentThread().getId());

            // Get the cached web_mgr connection and make sure it is still logged in.
            ClientConnectionsMap connectionsMap = (ClientConnectionsMap)ForwardScheduler.this._appProps.get("web_mgr");
            CompanyConnection    connection     = (CompanyConnection)connectionsMap.getClientConnection("fwdconnect");

            boolean isLoggedIn = false;

            try {

                ForwardScheduler.this._forwardLogger.fine("Pinging connection " + connection.getServerSessionID() + " for user " + connection.getUser());
                // A ping that throws is taken as a lost session, and the boolean from mmLoginTF
                // tells whether a fresh login worked.
                connection.mmPing();
                isLoggedIn = true;
                ForwardScheduler.this._forwardLogger.fine("Pinging is good " + connection.getServerSessionID() + " for user " + connection.getUser());

            } catch(IOException | RemoteException ex) {

                isLoggedIn = connection.mmLoginTF();
            }


            if( !isLoggedIn ) {

                ForwardScheduler.this._forwardLogger.info("Unable to log into server as : " + connection.getUser());
                ForwardScheduler.this._forwardLogger.info("Will try to login on the next scheduled forward transaction");
                // The request is freshly built with no fields set, so the RETRY line carries the
                // status and reason plus whatever the request's getters return when empty.
                StoreDicomV2Request dicomRequest =  new StoreDicomV2Request();
                outMessage(dicomRequest,"RETRY", "Unable to log into MediMatrix server. Will try to login on the next scheduled forward transaction.");


                return "<<< PROCESSING FORWARD TRANSACTION COMPLETED >>>";
            }


            ImageForward iforward = new ImageForward(connection);
            iforward.forwardImages();


            return "<<< PROCESSING FORWARD TRANSACTION COMPLETED >>>";

        }

    }


    /**
     * Builds one pipe-separated line and writes it to the success forward log, for example
     * Status=RETRY|ID=...|Name=last, first|Accession=...|Study ID=...|Reason=.... It also returns
     * the line. StringBuilder appends a null value as the text null.
     */
    private String outMessage (StoreDicomV2Request dicomRequest, String status, String error ) {


        StringBuilder buff = new StringBuilder(256);

        // Status=<status>|ID=<patient id>|Name=<last>, <first>|Accession=<accession>|Study ID=<study id>|Reason=<error>
        buff.append("Status=");
        buff.append(status);
        buff.append("|");
        buff.append("ID=");
        buff.append(dicomRequest.getPatientID());
        buff.append("|");
        buff.append("Name=");
        buff.append( dicomRequest.getPatientName().getPersonLastName());
        buff.append(", ");
        buff.append(dicomRequest.getPatientName().getPersonFirstName());
        buff.append("|");
        buff.append("Accession=");
        buff.append(dicomRequest.getAccessionNumber());
        buff.append("|");
        buff.append("Study ID=");
        buff.append(dicomRequest.getStudyID());
        buff.append("|");
        buff.append("Reason=");
        buff.append(error);


        Logger successLogger = this._appProps.getSuccessFwdLogger();
        successLogger.info(buff.toString());

        return buff.toString();
    }

}
