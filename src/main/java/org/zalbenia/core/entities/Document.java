package org.zalbenia.core.entities;

/**
 * A document node.
 */
public class Document extends Node {
}
