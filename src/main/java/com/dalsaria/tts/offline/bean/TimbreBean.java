/*
 * Public-field holder for one voice: a boxed speaker id, which may be null, plus a voice name and
 * two paths.
 */
package com.dalsaria.tts.offline.bean;

public class TimbreBean {

    public Integer mSpeakId;
    public String mVoiceName;
    public String mMixPath;
    public String mMgPath;

    public TimbreBean(Integer speakId , String voiceName , String mixPath , String mgPath){
        mSpeakId = speakId;
        mVoiceName = voiceName;
        mMixPath = mixPath;
        mMgPath = mgPath;
    }

}
