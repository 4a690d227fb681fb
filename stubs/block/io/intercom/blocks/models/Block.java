/*
 * Stand-in for the maker's message-blocks library, which can't be had here. App keeps the
 * welcome message as a list of Blocks; nothing in this SDK reads a Block, so it is empty.
 */
package io.intercom.blocks.models;

public class Block {
}
