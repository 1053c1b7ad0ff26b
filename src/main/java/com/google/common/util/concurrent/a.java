package com.google.common.util.concurrent;

import com.google.common.annotations.GwtCompatible;

/**
 * Empty base class.
 */
@GwtCompatible abstract class a {
}
