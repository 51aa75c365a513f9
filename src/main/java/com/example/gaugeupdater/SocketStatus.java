/*
 * Int codes for socket server states, held in an annotation that marks int parameters such as
 * onSocketServerStatus's status.
 */
package com.example.gaugeupdater;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
public @interface SocketStatus {
    int START = 1;
    int CONNECTED = 2;
    int DIS_CONNECTED = 4;
    int ERROR = 3;
    int SERVER_STOP = 5;
    int WORK_RUN = 6;
    int WORK_STOP = 7;
}
