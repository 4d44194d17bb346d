package org.zalbenia.core.entities;

/**
 * A group of users.
 */
public class Group extends Member {
}
