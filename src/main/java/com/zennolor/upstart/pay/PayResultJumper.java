/*
 * Navigation targets the payment dialogs call to move on or to go back.
 */
package com.zennolor.upstart.pay;

public interface PayResultJumper {

    void successJump();

    void failureReturn();
}
