/*
 * Runs video transcodes one at a time on one background thread, through a process-wide instance
 * created lazily from the application context. createSession builds a TranscodeSession. enqueue
 * cleans up every existing session before putting the new one at the head of the list, so the
 * worker normally sees only the newest request. The worker loop in run waits on the running flag's
 * monitor until a session is current, then creates a HelixVideoTranscoder with that session as its
 * listener and runs it. Sessions relay progress and state callbacks to their own listeners, and
 * the state they record tells the worker whether a session still needs work.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.os.HandlerThread;

import com.altarel.IMP.ui.application.AppContext;
import com.altarel.util.TagLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TranscodeManager extends HandlerThread
{
    private static TranscodeManager instance = null;
    /**
     * Index 0 is the current session; all access is guarded by the list's own monitor.
     */
    private List<TranscodeSession> sessions = new ArrayList<TranscodeSession>();
    /**
     * Its monitor also serves as the wait/notify object between enqueue and the worker.
     */
    private Boolean running = false;
    /**
     * Prevents starting the thread twice; it is read and written under this object's lock.
     */
    private boolean started = false;
   
    private String tempDirectory ="/sdcard/tmp/";
    private Context context;
    
    
    private TranscodeManager(Context context) {
        super("TranscodeManager");
        this.context = context;
    }
    
    public static synchronized TranscodeManager getInstance() {
       if(instance == null) {
           instance = new TranscodeManager(AppContext.getInstance()
                   .getApplicationContext());
       }
       return instance;
   }
    
    private void releaseSessions() {
        synchronized(sessions) {
            Iterator<TranscodeSession> iter = sessions.iterator();
            while(iter.hasNext()) {
                TranscodeSession session = iter.next();
                session.cleanup();
                iter.remove();
            }
        }
    }

    public enum TranscodeCleanupOption {
        CLEANUP_ALL_ON_CLOSE,
        PRESERVE_FILE_IF_COMPLETED,
        DO_NO_CLEANUP
    }
    
    /**
     * Holds one transcode request, its transcoder once the worker creates it, and the last
     * recorded state. It also acts as that transcoder's listener.
     */
    public class TranscodeSession implements HelixVideoTranscoder.TranscodingListener {
       File inputFile;
       File outputFile;
       HelixVideoTranscoder.Profile profile;
       HelixVideoTranscoder.Format format;
       HelixVideoTranscoder.TranscodingEngine engine;
       String outputTag;
       int frameLimit;
       /**
        * Holds the time range that the worker passes to setTimeRange when it is not null.
        */
       HelixVideoTranscoder.TimeRange listener;
       /**
        * Stays STATE_IDLE until a state is recorded; the worker only starts sessions that are
        * still in this state.
        */
       HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_IDLE;
       private List<HelixVideoTranscoder.TranscodingListener> listeners = new ArrayList<HelixVideoTranscoder.TranscodingListener>();
       TranscodeCleanupOption cleanupOption = TranscodeCleanupOption.PRESERVE_FILE_IF_COMPLETED;
       private HelixVideoTranscoder transcoder = null;
       
       public TranscodeSession() {
       }
       
       void setTranscoder(HelixVideoTranscoder transcoder) {
           this.transcoder = transcoder;
       }
       
       public HelixVideoTranscoder getTranscoder() {
           return transcoder;
       }
       
       /**
        * Empty until a transcoder is attached, so cleanup deletes nothing for a session that never
        * started.
        */
       List<File> getOutputFiles() {
            List<File> files = new ArrayList<File>();
            HelixVideoTranscoder v = getTranscoder();
            if(v != null) {
                files.add(v.getOutputFile());
            }
            return files;
       }
       
       
       void cleanup() {
           // Cancel runs only when the recorded state is transcoding or finished. With no
           // transcoder the state is treated as unknown and nothing is cancelled.
           HelixVideoTranscoder.State rs = HelixVideoTranscoder.State.STATE_UKNOWN;
           if(transcoder != null) {
                rs = getState();
           }
           if(rs == HelixVideoTranscoder.State.STATE_TRANSCODING || rs == HelixVideoTranscoder.State.STATE_FINISHED) {
                HelixVideoTranscoder v = getTranscoder();
                if(v != null) {
                    v.cancel();
                }
            }
           // delete output files if not done decoding depending on cleanup options
           switch(cleanupOption) {
               // Files are deleted before the transcoder is cleared because getOutputFiles reads
               // it. CLEANUP_ALL_ON_CLOSE deletes the output whatever the state,
               // PRESERVE_FILE_IF_COMPLETED keeps it only when finished, and DO_NO_CLEANUP leaves
               // both the file and the transcoder attached.
               case CLEANUP_ALL_ON_CLOSE:
                   deleteOutputFiles(true);
                   setTranscoder(null);
                   break;
               case PRESERVE_FILE_IF_COMPLETED:
                   deleteOutputFiles(false);
                   setTranscoder(null);
                   break;
               case DO_NO_CLEANUP:
                   break;
           }
       }
       
        private boolean isFinished() {
            return getState() == HelixVideoTranscoder.State.STATE_FINISHED;
        }

       void deleteOutputFiles(boolean force) {
           // The condition reduces to force or not finished.
           if( (!force && !isFinished()) || force ) {
                for(File outf : getOutputFiles()) {
                    TagLogger.debug("RP-Transfer","Deleting transcode file " + outf.getAbsolutePath());
                    outf.delete();
                }
            }
       }
       
       void setState(HelixVideoTranscoder.State newState) {
           synchronized(this) {
               state = newState;
           }
       }
       
       public HelixVideoTranscoder.State getState() {
           synchronized(this) {
               return state;
           }
       }
       
       /**
        * A listener already present, judged by equals, is not added again.
        */
       public void addListener(HelixVideoTranscoder.TranscodingListener listener) {
            if(!listeners.contains(listener))
                listeners.add(listener);
       }
       
        @Override
        public void onProgress(float progress, HelixVideoTranscoder transcoder) {
            for(HelixVideoTranscoder.TranscodingListener listener : listeners) {
                listener.onProgress(progress, transcoder);
            }
        }

        @Override
        public void onStateNotified(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
            
            TagLogger.info("RP-Transfer","onStateChanged: State:" + state);
            
           // State is recorded on the manager's current session, and only when that session's
           // transcoder is the one reporting. Callbacks from a replaced session's transcoder
           // therefore change no state, though all listeners still hear the event.
           TranscodeSession session = TranscodeManager.this.getCurrentSession();
           if(session != null && session.getTranscoder() != null && session.getTranscoder().equals(transcoder)) {
                session.setState(state);
           }
           for(HelixVideoTranscoder.TranscodingListener listener : listeners) {
                listener.onStateNotified(state, transcoder);
           }
        }

        @Override
        public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
            
            TagLogger.info("RP-Transfer","onCompleted: State:" + state);
            
            // pass to additional listeners 
            for(HelixVideoTranscoder.TranscodingListener listener : listeners) {
                listener.onStateChanged(state, transcoder);
            }
        }
    }
  
    
    public  TranscodeSession createSession(File inputFile, File outputFile,HelixVideoTranscoder.Profile profile,
            HelixVideoTranscoder.TimeRange listener, HelixVideoTranscoder.TranscodingListener transcodingListener) {
        // Defaults are MP4 non-progressive output, the auto-detected engine, no output tag and a
        // frameLimit of -1. The worker treats -1 as unset because it only applies values above 0.
        return createSession(inputFile, outputFile,profile,HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE,listener,
                 HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, -1, transcodingListener);
    }
    
    public  TranscodeSession createSession(File inputFile, File outputFile,HelixVideoTranscoder.Profile profile,HelixVideoTranscoder.Format format,
            HelixVideoTranscoder.TimeRange listener, HelixVideoTranscoder.TranscodingEngine engine, String outputTag, int frameLimit, HelixVideoTranscoder.TranscodingListener transcodingListener) {
        TranscodeSession session = new TranscodeSession();
        session.inputFile = inputFile;
        session.outputFile = outputFile;
        session.profile = profile;
        session.format = format;
        session.engine = engine;
        session.outputTag = outputTag;
        session.frameLimit = frameLimit;
        session.listener = listener;
        if(transcodingListener != null) {
            session.addListener(transcodingListener);
        }
        enqueue(session);
        return session;
    }
    
    /**
     * Order matters. Older sessions are cleaned up first, which cancels any running or finished
     * transcoder. Only then does the new session become current, and only afterwards is the worker
     * woken and started.
     */
    public void enqueue(TranscodeSession session) {
        releaseSessions();
        addSessionFirst(session);
        startWorker();
    }

    /**
     * Starts a new thread if not already started.
     */
    private void startWorker() {
        synchronized(this) {
            // The worker thread is started at most once; later calls rely on the notify in
            // addSessionFirst.
            if(started) return;
            started = true;
            running = true;
            start();
        }
    }
    
    private void addSessionFirst(TranscodeSession session) {
        synchronized(sessions) {
            sessions.add(0, session);
        }
        // Wakes the worker if it is waiting for a session or for the current one to be replaced.
        synchronized(running) {
            try {
                running.notify();
            } catch (Exception e) {
                TagLogger.error("RP-Transfer", "addTranscodeSession notify not send over", e);
            }
        }
    }
    
    
    @Override
    public void run() {
        boolean isRunning;
        // The flag is read under its monitor before the loop and re-read after each pass.
        synchronized(running) {
            isRunning = running;
        }
        while(isRunning) {
            boolean pass =  true;
            HelixVideoTranscoder.State result = HelixVideoTranscoder.State.STATE_IDLE;
            TagLogger.debug("RP-Transfer","TranscodeManager.run()-> Starting :" + result);
            TranscodeSession session = null;
            try {
                // make sure we have a session
                synchronized(running) {
                    // Waiting in a loop keeps a spurious wakeup from proceeding before a session
                    // exists.
                    while(getCurrentSession() == null) {
                        running.wait();
                    }
                }
                
                session = getCurrentSession();
                // try to transcode and capture result
                if(session.getState() != HelixVideoTranscoder.State.STATE_IDLE) {
                    // A session that has already left STATE_IDLE is not run again. The worker
                    // sleeps until a new session replaces it, and the recheck avoids waiting when
                    // that has already happened.
                    synchronized(running) {
                        if(getCurrentSession() == session) {
                            running.wait();
                        }
                    }
                    continue;
                }
                HelixVideoTranscoder v = HelixVideoTranscoder.create(session.inputFile, session.outputFile, session.format,
                        session.profile, session, session.engine, context);
                session.setTranscoder(v);
                // append options before starting
                if(session.outputTag != null) {
                    v.setLogTag(session.outputTag);
                }
                // frameLimit is forwarded to setLogLevel only when positive, so the default -1
                // leaves the transcoder's setting alone.
                if(session.frameLimit > 0) {
                    v.setLogLevel(session.frameLimit);
                }
                
                if(session.listener != null) {
                    v.setTimeRange(session.listener);
                }
                // On success the worker records nothing itself; the session's state comes from
                // onStateNotified.
                result = v.transcode();
                TagLogger.debug("RP-Transfer","TranscodeManager.run()->Transcoding finished with: " + result);
            } 
            catch(TranscodingException x) {
                result = x.getResult();
                TagLogger.info("RP-Transfer","TranscodeManager.run()->Transcoding finished exception with result: " + result);
                pass = false;
            } 
            catch(Throwable e) {
                TagLogger.info("RP-Transfer","TranscodeManager.run()->Transcoding finished with throwable with message " + e.getMessage()
                      + " result: "+result);
                pass = false;
            }
            // Any failure records a state other than STATE_IDLE, so the check above skips the
            // session afterwards. A TranscodingException supplies its own result, and any other
            // throwable, whose result is still STATE_IDLE, becomes STATE_FAILED.
            if(pass == false) {
                if(result == HelixVideoTranscoder.State.STATE_IDLE) result = HelixVideoTranscoder.State.STATE_FAILED;
                if(session!=null) {
                    session.setState(result);
                }
            } 
            synchronized(running) {
                isRunning = running;
            }
        }
        TagLogger.debug("RP-Transfer", "TranscodeManager.run()-> Exiting processing transcodes :");
    }
    
    /**
     * Cancels the transcoder of the session at the head of the list if one has been created;
     * otherwise it does nothing.
     */
    public void cancelCurrent() {
        HelixVideoTranscoder transcoder = null;
        TranscodeSession session = getCurrentSession();
            if(session != null) {
                transcoder = session.getTranscoder();
            }
        if(transcoder != null) {
            transcoder.cancel();
        }
    }
    
    public void cancelSession(TranscodeSession session) {
        HelixVideoTranscoder transcoder = null;
        if(session != null) {
            transcoder = session.getTranscoder();
        }
        if(transcoder != null) {
            transcoder.cancel();
        }
    }
    
    /**
     * The current session is the head of the list, or null when the list is empty.
     */
    public TranscodeSession getCurrentSession() {
        synchronized(sessions) {
            return sessions.isEmpty() ? null : sessions.get(0);
        }
    }
}
