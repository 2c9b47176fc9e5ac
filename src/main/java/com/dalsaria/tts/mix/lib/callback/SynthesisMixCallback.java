/*
 * Empty abstract base over SynthesizerCallback, so concrete subclasses supply that interface's
 * methods themselves.
 */
package com.dalsaria.tts.mix.lib.callback;

import com.dalsaria.tts.base.component.callback.SynthesizerCallback;

public abstract class SynthesisMixCallback implements SynthesizerCallback {}
