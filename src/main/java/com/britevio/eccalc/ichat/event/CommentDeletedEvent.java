package com.britevio.eccalc.ichat.event;

import com.britevio.eccalc.ichat.events.EmptyHolderB;

/**
 * Posted when a comment has been deleted; as an {@link EmptyHolderB} it makes the comment screen
 * reload.
 */
public class CommentDeletedEvent extends EmptyHolderB {
}
