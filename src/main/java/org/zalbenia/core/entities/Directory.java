package org.zalbenia.core.entities;

/**
 * A folder node.
 */
public class Directory extends Node {
}
