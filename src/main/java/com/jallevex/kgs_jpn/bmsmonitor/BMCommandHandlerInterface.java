/*
 * Declares one method that takes a BMCommand and returns a boolean result.
 */
package com.jallevex.kgs_jpn.bmsmonitor;

interface BMCommandHandlerInterface {
    boolean processBMCommand (BMCommand cmd);
}
