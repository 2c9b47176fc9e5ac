// Stand-in for the TTS SDK core's subtitle bean (TextInterval); the carried code only passes it along.
package com.dalsaria.tts.base.component.bean;

public class TextInterval {
}
