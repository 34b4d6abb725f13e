/*
 * Names the player kinds; streaming is the only one.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

enum PlayerType {
    STREAM
}
