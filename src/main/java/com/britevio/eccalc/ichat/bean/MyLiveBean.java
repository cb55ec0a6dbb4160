package com.britevio.eccalc.ichat.bean;

/**
 * A live as the live service's calls return it (list, mine, by user, send message) and as screens
 * pass it in the "data" extra: the same fields as {@link LiveData}, the home call's live.
 */
public class MyLiveBean extends LiveData {
    private static final long serialVersionUID = 1L;
}
