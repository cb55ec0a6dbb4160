/*
 * Holds a public, mutable list of group id strings, null until assigned.
 */
package com.britevio.eccalc.ichat.call;

import java.util.List;

public class GroupIdList {
    public List<String> groupIds;
}
