package com.gardazo.print;

/**
 * PrintState:
 * Enum representing the state of the printing process.
 */
public enum PrintState {
    /**
     * IDLE: PrintState when there is no active printing job.
     */
    IDLE,
    /**
     * WAITING: PrintState when a printing job is queued and waiting to start.
     */
    WAITING,
    /**
     * PRINTING: PrintState when a printing job is currently in progress.
     */
    PRINTING,
    /**
     * STOPPED: PrintState when a printing job has been stopped.
     */
    STOPPED
}
