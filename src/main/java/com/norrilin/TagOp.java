package com.norrilin;

/**
 * An operation done on each tag of a read plan.
 */
public abstract class TagOp {
}
