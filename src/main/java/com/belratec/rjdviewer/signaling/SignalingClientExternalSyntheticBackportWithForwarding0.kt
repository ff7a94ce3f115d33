/*
 * Declares an empty class with no members or behavior.
 */
package com.belratec.rjdviewer.signaling

class SignalingClientExternalSyntheticBackportWithForwarding0
