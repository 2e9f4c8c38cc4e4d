/*
 * Declares a class whose only member is a static logger tied to it.
 */
package com.garvolin.lib.utils;

import com.garvolin.lib.log.Logger;

public class TlnPwshUtils {

	static final Logger LOG = Logger.getLogger(TlnPwshUtils.class);
}
