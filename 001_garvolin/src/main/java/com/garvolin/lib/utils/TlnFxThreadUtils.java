package com.garvolin.lib.utils;

import com.garvolin.lib.log.Logger;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public class TlnFxThreadUtils {

	static final Logger LOG = Logger.getLogger(TlnFxThreadUtils.class);

	/**
	 * Looked up by reflection so this class loads and works without JavaFX on the classpath. Both
	 * stay null when JavaFX is absent.
	 */
	private static final Method sMethodIsGuiThread;
	private static final Method sMethodRunLater;
	
	static {
		Method methodIsGuiThread=null;
		Method methodRunLater=null;
		try {
			 // (1) Configure JavaFX Platform methods
	        Class<?> fxPlatformClass = Class.forName("javafx.application.Platform");
	        methodIsGuiThread = fxPlatformClass.getMethod("isFxApplicationThread");
	        methodIsGuiThread.setAccessible(true);
	        methodRunLater = fxPlatformClass.getMethod("runLater", Runnable.class);
	        methodRunLater.setAccessible(true);			
		} catch (Exception e) {
			// A failed lookup leaves one or both methods null. Callers check both before using
			// either.
			LOG.info(e);
		}
		sMethodIsGuiThread=methodIsGuiThread;
		sMethodRunLater=methodRunLater;
	}
	
	/**
	 * @return Determine if you are running in the JavaFX thread
	 */
	public static boolean isGuiThread() {
		try {
			// Without JavaFX the null method makes invoke throw. That is caught here and reported
			// as false.
			return (boolean) sMethodIsGuiThread.invoke(null);
		} catch (Exception e) {
			LOG.info(e);
			return false;
		}		
	}
	
	/**
	 * Run the given code in the JavaFX thread
	 */
	public static void runLater(Runnable runnable) {
		// Each fallback call starts its own thread, so runnables given here have no order among
		// themselves.
		if(sMethodIsGuiThread==null || sMethodRunLater==null) {
			//Don't run in the JavaFx thread, but might as well run it from another
			new Thread(runnable, TlnFxThreadUtils.class.getSimpleName()+" (no JavaFx) run later").start(); //don't block the current thread
		} else {
			//Invoke the JavaFX method to run later 
			try {
				// The runnable runs later on the JavaFX thread, so anything it throws is not
				// caught here.
				sMethodRunLater.invoke(null, runnable);
			} catch (Exception e) {
				LOG.info(e);	
			}			
		}
	}
	
	/**
	 * Run the given code in the JavaFX thread. If the JavaFX thread is already running: run now in 
	 * current thread, otherwise run later with {@link Platform#runLater(Runnable)}
	 */
	public static void run(Runnable runnable) {
		if(sMethodIsGuiThread==null || sMethodRunLater==null) {
			//Don't run in the JavaFx thread
			runnable.run();
		} else {
			//Invoke the JavaFX method to run later, but if we are already in the JavaFX thread don't run later, just run now in current thread
			try {
				// On the JavaFX thread the runnable's own exceptions end in the catch below and
				// are only logged.
				if ((boolean) sMethodIsGuiThread.invoke(null)) {
					//Enter here if we are already running in the JavaFX thread
					runnable.run();
				} else {
					sMethodRunLater.invoke(null, runnable);
				}
			} catch (Exception e) {
				LOG.info(e);	
			}			
		}
	}
	
	/**
	 * Run the given code in the JavaFX thread. If the JavaFX thread is already running: run now in 
	 * current thread, otherwise run later (and wait) with {@link Platform#runLater(Runnable)}
	 */
	public static void runAndWait(Runnable runnable) {
		if(sMethodIsGuiThread==null || sMethodRunLater==null) {
			//Don't run in the JavaFx thread
			runnable.run();
		} else {
			//Otherwise invoke the JavaFX method to run later. If we are already in the JavaFX thread, run right away 
			//instead of queuing the runnable and waiting for it, which would deadlock.
			try {
				if ((boolean) sMethodIsGuiThread.invoke(null)) {
					//Enter here if we are already running in the JavaFX thread
					runnable.run();
				} else {
					//Include runnable code in another runnable so that we can run commands after runnable is done
					CountDownLatch doneLatch = new CountDownLatch(1);
		            sMethodRunLater.invoke(null, new Runnable() {
		            	public void run() {
		                    try {
		                        runnable.run();
		                    } finally {
		                        // In finally so the waiting caller is released even if the
		                        // runnable throws.
		                        doneLatch.countDown();
		                    }
		                }
		            });
		            boolean interrupted = false;
		            while (true) {
		            	try {
		            		//Wait until Platform.runLater is executed before moving on
		            		doneLatch.await();
		            		break;
		            	} catch (InterruptedException e) {
		            		interrupted = true;
		            	}
		            }
		            if (interrupted) {
		            	Thread.currentThread().interrupt();
		            }
				}
			} catch (Exception e) {
				e.printStackTrace();
				LOG.info(e);	
			}			
		}
	}

}
