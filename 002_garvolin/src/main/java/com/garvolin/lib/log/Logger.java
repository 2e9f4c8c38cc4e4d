/*
 * Per-class logger that filters messages by its own level, stamps each with the time, level name
 * and calling frame, and writes it to standard output or to java.util.logging. getLogger returns a
 * new instance on every call, wrapping the JUL logger named after the class. Every convenience
 * method funnels into log(Level, String), which formats one fixed-width line and hands it to
 * appendMsg. The static date formatter and the JUL root level are shared by all instances.
 */
package com.garvolin.lib.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.logging.LogManager;

public class Logger {
    /**
     * Selects the sink in appendMsg; it starts false, so lines go to standard output unless it is
     * changed.
     */
    private static boolean sIsUseJavaLogger = false;

    private Class<?> mClazz;

    /**
     * Only forces the global LogManager to be created; it configures nothing itself.
     */
    public static void init() {
        LogManager.getLogManager();
    }

    public static Logger getLogger( final Class<?> clazz ) {
        return new Logger( clazz );
    }

    static enum Level {
        OFF( java.util.logging.Level.OFF ),
        SEVERE( java.util.logging.Level.SEVERE ),
        WARNING( java.util.logging.Level.WARNING ),
        INFO( java.util.logging.Level.INFO ),
        CONFIG( java.util.logging.Level.CONFIG ),
        FINE( java.util.logging.Level.FINE ),
        FINER( java.util.logging.Level.FINER ),
        FINEST( java.util.logging.Level.FINEST ),
        ALL( java.util.logging.Level.ALL );

        java.util.logging.Level mJavaLevel;

        Level( java.util.logging.Level javaLevel ) {
            this.mJavaLevel = javaLevel;
        }
    }

    /**
     * Threshold compared by JUL integer value: with the default CONFIG (700), INFO (800) passes
     * and FINE (500) is dropped.
     */
    private Level mLevel = Level.CONFIG;
    private boolean mPrintExceptionStackTrace = false;

    private static SimpleDateFormat sDateFormatter;

    static {
        // Makes JUL's SimpleFormatter print just the message, because log already builds the whole
        // line; this only works if it is set before the formatter reads the property.
        System.setProperty( "java.util.logging.SimpleFormatter.format", "%5$s\n" );
        sDateFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    }

    private final java.util.logging.Logger mJavaLogger;

    private Logger( final Class<?> clazz ) {
        mJavaLogger = java.util.logging.Logger.getLogger( clazz.getName() );
        this.mClazz = clazz;
    }

    /**
     * Returns the first stack frame whose class name does not contain the logging package name,
     * which is the code that called a public log method.
     */
    private StackWalker.StackFrame getCaller() {
        final Optional<StackWalker.StackFrame> stackFrame = StackWalker.getInstance().walk(
            s -> s
                .filter( f -> !f.getClassName().contains( "com.garvolin.lib.log" ) )
                .findFirst()
        );
        return stackFrame.get();
    }

    public Level getLevel() {
        return mLevel;
    }

    /**
     * Also sets the JUL root logger level, which is global and shared by every instance; failures
     * there are ignored, so the local level still applies.
     */
    public void setLevel( final Level level ) {
        mLevel = level;

        try {
            LogManager.getLogManager().getLogger( "" ).setLevel( level.mJavaLevel );
        }
        catch( Exception e ) {}
    }

    public boolean isPrintExceptionStackTrace() {
        return mPrintExceptionStackTrace;
    }

    public void setPrintExceptionStackTrace( final boolean printExceptionStackTrace ) {
        this.mPrintExceptionStackTrace = printExceptionStackTrace;
    }

    private void appendMsg( final Level level, final String msg ) {
        if( sIsUseJavaLogger )
            mJavaLogger.log( level.mJavaLevel, msg );
        else
            System.out.println( msg );
    }


    public void log( final Level level, final String msg ) {
        if( level.mJavaLevel.intValue() >= mLevel.mJavaLevel.intValue() ) {
            final String date;
            // SimpleDateFormat is not thread-safe, so the shared formatter is locked while
            // formatting.
            synchronized( sDateFormatter ) {
                date = sDateFormatter.format( new Date() );
            }
            // For a warning "x", the line is "x" padded to 128 characters, the date, "WARNING"
            // padded to 7, then the caller frame.
            final String str = String.format(
                "%-128s %s %-7s %s",
                msg,
                date,
                level.toString(),
                getCaller().toString()
            );

            appendMsg( level, str );
        }
    }

    /**
     * The message goes through the normal level filter; the stack trace goes to standard error
     * only when enabled and the level passes.
     */
    public void log( final Level level, final Exception e ) {
        log( level, e.toString() );
        if( mPrintExceptionStackTrace && ( level.mJavaLevel.intValue() >= mLevel.mJavaLevel.intValue() ) )
            e.printStackTrace();
    }

    public void severe( final String msg )  { log( Level.SEVERE, msg ); }
    public void warning( final String msg ) { log( Level.WARNING, msg ); }
    public void info( final String msg )    { log( Level.INFO, msg ); }
    public void config( final String msg )  { log( Level.CONFIG, msg ); }
    public void fine( final String msg )    { log( Level.FINE, msg ); }
    public void finer( final String msg )   { log( Level.FINER, msg ); }
    public void finest( final String msg )  { log( Level.FINEST, msg ); }

    public void severe( final Exception e )  { log( Level.SEVERE, e ); }
    public void warning( final Exception e ) { log( Level.WARNING, e ); }
    public void info( final Exception e )    { log( Level.INFO, e ); }
    public void config( final Exception e )  { log( Level.CONFIG, e ); }
    public void fine( final Exception e )    { log( Level.FINE, e ); }
    public void finer( final Exception e )   { log( Level.FINER, e ); }
    public void finest( final Exception e )  { log( Level.FINEST, e ); }

    /**
     * These overloads log obj.toString(), so a null argument throws NullPointerException.
     */
    public void severe( final Object obj )  { log( Level.SEVERE, obj.toString() ); }
    public void warning( final Object obj ) { log( Level.WARNING, obj.toString() ); }
    public void info( final Object obj )    { log( Level.INFO, obj.toString() ); }
    public void config( final Object obj )  { log( Level.CONFIG, obj.toString() ); }
    public void fine( final Object obj )    { log( Level.FINE, obj.toString() ); }
    public void finer( final Object obj )   { log( Level.FINER, obj.toString() ); }
    public void finest( final Object obj )  { log( Level.FINEST, obj.toString() ); }
}
