/*
 * Bundles a speaker list with a GL config and a debug config. Both config getters create a default
 * instance when their field is null, so they never return null. The constructor uses the sp2Split
 * value to pick the debug config.
 */
package com.dalsaria.tts.offline.bean;

import com.dalsaria.tts.base.component.bean.BakerSpeaker;

import java.util.List;

public class BakerTtsAttention {
  private BakerGLConfig gl_conf;

  /**
   * A null field, including one left by setDebug_conf(null), is replaced by a fresh default here.
   */
  public BakerDebugConfig getDebug_conf() {
    if (null == debug_conf) {
      debug_conf = new BakerDebugConfig();
    }
    return debug_conf;
  }

  private BakerDebugConfig debug_conf;

  private List<BakerSpeaker> speakers;

  public BakerTtsAttention(List<BakerSpeaker> speakers, int sp2Split) {
    this.speakers = speakers;
    this.gl_conf = getGl_conf();
    // An sp2Split of 1 yields a debug config with aligned-interval output on; any other value
    // keeps the defaults.
    if (sp2Split == 1) {
      this.debug_conf = getDebug_conf(sp2Split);
    } else {
      this.debug_conf = getDebug_conf();
    }
  }

  public List<BakerSpeaker> getSpeakers() {
    return speakers;
  }

  public void setSpeakers(List<BakerSpeaker> speakers) {
    this.speakers = speakers;
  }

  public BakerGLConfig getGl_conf() {
    if (null == gl_conf) {
      gl_conf = new BakerGLConfig();
    }
    return gl_conf;
  }

  public void setGl_conf(BakerGLConfig gl_conf) {
    this.gl_conf = gl_conf;
  }

  /**
   * Sets the aligned-interval flag only when it creates the config; an existing config is returned
   * as it is.
   */
  public BakerDebugConfig getDebug_conf(int sp2Split) {
    if (null == debug_conf) {
      debug_conf = new BakerDebugConfig();
      debug_conf.setOpen_output_align_interval(true);
    }
    return debug_conf;
  }

  public void setDebug_conf(BakerDebugConfig debug_conf) {
    this.debug_conf = debug_conf;
  }
}
