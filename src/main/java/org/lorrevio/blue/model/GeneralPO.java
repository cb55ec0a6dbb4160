package org.lorrevio.blue.model;

import org.lorrevio.core.object.JObject;

/**
 * Base of the persistent objects whose properties serve as query conditions.
 */
public class GeneralPO extends JObject {

	private static final long serialVersionUID = 1L;
}
