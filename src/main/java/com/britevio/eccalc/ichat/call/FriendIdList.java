/*
 * Holds a public, mutable list of friend id strings, null until assigned.
 */
package com.britevio.eccalc.ichat.call;

import java.util.List;

public class FriendIdList {
    public List<String> friendIds;
}
