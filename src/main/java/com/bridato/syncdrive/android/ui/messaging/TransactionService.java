/*
 * Android service that runs MMS transactions one message at a time on its own HandlerThread. Each
 * start request is queued to ServiceHandler as EVENT_NEW_INTENT, which turns the intent extras
 * into a TransactionBundle and queues EVENT_TRANSACTION_REQUEST. For type 0 that request builds a
 * NotificationTransaction, registers it in processingTransactions unless an equivalent one is
 * already listed, attaches the service as observer and starts it. When the transaction reports
 * back through onTransactionUpdated it is removed from the list, its state is broadcast, and its
 * start id is stopped. Requests that never start a transaction stop their start id in the handler
 * instead.
 */
package com.bridato.syncdrive.android.ui.messaging;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.bridato.com.android.mms.transaction.NotificationTransaction;
import com.bridato.com.android.mms.transaction.Observable;
import com.bridato.com.android.mms.transaction.Observer;
import com.bridato.com.android.mms.transaction.Transaction;
import com.bridato.com.android.mms.transaction.TransactionBundle;
import com.bridato.com.android.mms.transaction.TransactionState;
import com.bridato.syncdrive.android.model.application.InjectedService;
import com.minonia.android.util.Log;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * The TransactionService of the MMS Client. This class is a
 * transaction service that runs in the background to handle incoming
 * message transaction requests and broadcasts the result of each
 * completed transaction.
 */
public class TransactionService extends InjectedService implements Observer {

    /**
     * Set by TransactionService$$InjectAdapter, not by the constructor.
     */
    @Inject
    Log mLog;

    @Inject
    MessagingNotification mMessagingNotification;

    private ServiceHandler serviceHandler;

    private Looper looper;

    private final ArrayList<Transaction> pendingTransactions = new ArrayList<Transaction>();
    /**
     * Holds transactions that were started and have not reported back. Entries are removed by
     * onTransactionUpdated or by the error path in handleMessage. Access to both lists is
     * synchronized on this list.
     */
    private final ArrayList<Transaction> processingTransactions = new ArrayList<Transaction>();

    @Override
    public void onCreate() {
        super.onCreate();
        mLog.info("TransactionService", "Creating TransactionService");

        // Start up the thread running the service.
        HandlerThread thread = new HandlerThread("TransactionService");
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no request, so nothing is queued. START_NOT_STICKY tells the
        // system not to recreate the service with a null intent after it is killed.
        if (intent != null) {
            Message msg = serviceHandler.obtainMessage(
                    EVENT_NEW_INTENT);
            // The start id travels in arg1, so that stopSelf(int) can later be called with the id
            // of this exact request.
            msg.arg1 = startId;
            msg.obj = intent;
            serviceHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
     }

    /**
     * Called on the handler thread from EVENT_NEW_INTENT. It queues a second message rather than
     * handling the request inline, so the request goes behind any messages already queued.
     */
    public final void launchTransaction(Intent intent, int serviceId) {
        mLog.info("TransactionService", "onNewIntent: serviceId: " + serviceId + ": "
                + intent.getExtras() + " intent=" + intent);

        mLog.info("TransactionService", "onNewIntent: launch transaction...");
        TransactionBundle args = new TransactionBundle(intent.getExtras());
        // Send the transaction request to the handler.
        Message msg = serviceHandler.obtainMessage(EVENT_TRANSACTION_REQUEST);
        msg.arg1 = serviceId;
        msg.obj = args;
        mLog.info("TransactionService", "launchTransaction: sending message " + msg);
        serviceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        mLog.info("TransactionService", "Destroying TransactionService");
        if (!pendingTransactions.isEmpty()) {
            mLog.error("TransactionService", "TransactionService exiting"
                    + " with transaction still pending");
        }
        // Quitting through a message lets messages queued before it run first.
        serviceHandler.sendEmptyMessage(
                ServiceHandler.EVENT_QUIT);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    private static final int EVENT_TRANSACTION_REQUEST = 1;

    private static final int EVENT_CONTINUE_MMS_CONNECTIVITY = 3;
    private static final int EVENT_HANDLE_NEXT_PENDING_TRANSACTION = 4;
    private static final int EVENT_NEW_INTENT = 5;

    @Override
    public final void onTransactionUpdated(final Observable observable) {
        // The service attaches itself only to Transaction objects in processTransaction, so the
        // cast holds for those observables.
        final Transaction transaction = (Transaction) observable;
        final int serviceId = transaction.getServiceId();
        int state;
        mLog.info("TransactionService", "update transaction " + serviceId);
        try{
            synchronized (processingTransactions) {
                // Removal is done under the same lock that processTransaction uses for its checks
                // and adds.
                processingTransactions.remove(transaction);
                if (!pendingTransactions.isEmpty()) {
                    mLog.info("TransactionService", "update: handle next pending transaction...");
                }
            }

            Intent intent = new Intent("android.intent.action.TRANSACTION_COMPLETED_ACTION");
            TransactionState transactionState = transaction.getState();
            state = transactionState.getState();
            // State 1 puts the content URI into the broadcast and posts a new-MMS notification.
            // State 2 only logs. Any other value logs the raw number.
            switch (state) {
            case 1: // success
                mLog.info("TransactionService", "Transaction complete: " + serviceId);
                intent.putExtra("uri", transactionState.getContentUri());
                mMessagingNotification.notifyNewMms(transactionState.getContentUri());
                break;
            case 2: // failed
                mLog.info("TransactionService", "Transaction failed: " + serviceId);
                break;
            default:
                mLog.info("TransactionService", "Transaction state unknown: "
                        + serviceId + " " + state);
                break;
            }
            // The state extra is added for every outcome, so receivers can tell success from
            // failure.
            intent.putExtra("state", state);
            mLog.info("TransactionService", "update: broadcast transaction result " + state);
            sendBroadcast(intent);
        }finally{
            // This runs even if the notification or broadcast throws. stopSelf(int) stops the
            // service only when the id is the latest start id. For example, with requests 1 and 2
            // queued, stopping 1 leaves the service running for 2.
            transaction.detach(this);
            stopSelf(serviceId);
        }
    }

    @SuppressLint("HandlerLeak")
	private final class ServiceHandler extends Handler {
        /**
         * 100 keeps the quit code apart from the service's event codes 1 to 5.
         */
        public static final int EVENT_QUIT = 100;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            mLog.info("TransactionService",
                    "Handling incoming message: " + msg + " = "
                            + (EVENT_QUIT == msg.what ? "EVENT_QUIT"
                                    : EVENT_CONTINUE_MMS_CONNECTIVITY == msg.what ? "EVENT_CONTINUE_MMS_CONNECTIVITY"
                                            : EVENT_TRANSACTION_REQUEST == msg.what ? "EVENT_TRANSACTION_REQUEST"
                                                    : EVENT_HANDLE_NEXT_PENDING_TRANSACTION == msg.what ? "EVENT_HANDLE_NEXT_PENDING_TRANSACTION"
                                                            : EVENT_NEW_INTENT == msg.what ? "EVENT_NEW_INTENT"
                                                                    : "unknown message.what"));

            switch (msg.what) {
                case EVENT_NEW_INTENT:
                    launchTransaction((Intent)msg.obj, msg.arg1);
                    break;
                case EVENT_QUIT:
                    // Quitting the looper ends the HandlerThread. The return skips any further
                    // handling of this message.
                    getLooper().quit();
                    return;

                case EVENT_TRANSACTION_REQUEST:
                    int serviceId = msg.arg1;
                    // transaction stays non-null only when a transaction was actually started and
                    // will later call onTransactionUpdated. The finally block relies on this to
                    // decide who stops the start id.
                    Transaction transaction = null;
                    try{
                        try {
                            final TransactionBundle args = (TransactionBundle) msg.obj;
                            int transactionType = args.getTransactionType();
                            mLog.info("TransactionService", "handle EVENT_TRANSACTION_REQUEST: transactionType="
                                          + transactionType
                                          + " "
                                          + (0 == transactionType ? "NOTIFICATION_TRANSACTION"
                                                        : 1 == transactionType ? "RETRIEVE_TRANSACTION"
                                                            : 2 == transactionType ? "SEND_TRANSACTION"
                                                                : 3 == transactionType ? "READREC_TRANSACTION"
                                                                    : "invalid transaction type"));
                            switch (transactionType) {
                                // Only type 0 is handled. A null URI leaves transaction null, so
                                // the finally block stops the start id.
                                case 0: // notification transaction
                                    String uri = args.getUri();
                                    if (uri != null) {
                                        transaction = new NotificationTransaction(
                                                TransactionService.this, serviceId, uri);
                                    }
                                    break;
                                default:
                                    mLog.error("TransactionService", "Invalid transaction type: " + serviceId);
                                    // The return still runs the outer finally, where the null
                                    // transaction leads to stopSelf(serviceId).
                                    return;
                            }

                            // A false result means an equivalent transaction is already listed.
                            // Clearing the variable makes this request stop its own start id.
                            if (transaction != null && !processTransaction(transaction)) {
                                transaction = null;
                            }
                            mLog.info("TransactionService", "Started processing of incoming message: " + msg);
                        } catch (Exception e) {
                            mLog.warnWithThrowable("TransactionService", "Exception occurred while handling message: " + msg, e);
                            // If process threw after the transaction was registered, detaching it
                            // and removing it from the list stops a later update or duplicate
                            // check from seeing it.
                            if (transaction != null) {
                                try {
                                    transaction.detach(TransactionService.this);
                                    if (processingTransactions.contains(transaction)) {
                                        synchronized (processingTransactions) {
                                            processingTransactions.remove(transaction);
                                        }
                                    }
                                } catch (Throwable t) {
                                    mLog.warnWithThrowable("TransactionService", "Unexpected Throwable.", t);
                                } finally {
                                    // A failed transaction always stops the service below
                                    transaction = null;
                                }
                            }
                        }
                    }finally{
                        // A null transaction means no completion callback will arrive for this
                        // start id, so the id is stopped here.
                        if (transaction == null) {
                            mLog.info("TransactionService", "Transaction was null. Stopping self: " + serviceId);
                            stopSelf(serviceId);
                        }
                    }
                    break;

                default:
                    // Codes without a case, including EVENT_CONTINUE_MMS_CONNECTIVITY, are logged
                    // here.
                    mLog.error("TransactionService", "what=" + msg.what);
                    break;
            }

        }

        /**
         * Returns false without starting anything when an equivalent transaction is found in
         * either list. Otherwise it registers the transaction under the lock, posts a delayed
         * message, attaches the service and calls process.
         */
        private boolean processTransaction(Transaction transaction) {
            synchronized (processingTransactions) {
                for (Transaction t : pendingTransactions) {
                    if (t.isEquivalent(transaction)) {
                        mLog.info("TransactionService", "Transaction already pending: " + transaction.getServiceId());
                        return false;
                    }
                }
                /*
                 * Make sure that the transaction we are about
                 * to start isn't already running.
                 */
                for (Transaction t : processingTransactions) {
                    if (t.isEquivalent(transaction)) {
                        mLog.info("TransactionService", "Duplicated transaction: " + transaction.getServiceId());
                        return false;
                    }
                }

                mLog.info("TransactionService", "Adding transaction to 'mProcessing' list: " + transaction);
                processingTransactions.add(transaction);
            }

            // The delay is 30000 ms, which is 30 seconds.
            sendMessageDelayed(
                    obtainMessage(EVENT_CONTINUE_MMS_CONNECTIVITY),
                    30000L);

            mLog.info("TransactionService", "processTransaction: starting transaction " + transaction);
            // The observer is attached before process, so a completion reported during process
            // still reaches onTransactionUpdated.
            transaction.attach(TransactionService.this);
            transaction.process();
            return true;
        }
    }

}
