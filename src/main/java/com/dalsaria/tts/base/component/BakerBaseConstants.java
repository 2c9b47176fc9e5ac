/*
 * Holds the SDK's string error codes, the native engine's numeric result codes, and two settings
 * shared across the process: a debug flag and a cache buffer size. convertEngineErrorToSDKError
 * turns a numeric engine result into a BakerError that carries the matching string code and a
 * Chinese message. Any unrecognised result falls back to the internal-error code. The debug flag
 * and buffer size are static fields with plain getters and setters.
 */
package com.dalsaria.tts.base.component;

import com.dalsaria.tts.base.component.bean.BakerError;

/**
 * 常量类
 */
public class BakerBaseConstants {

    /**
     * String codes reported through BakerError. Only some of them are produced by
     * convertEngineErrorToSDKError in this class.
     */
    public static final String TTS_ENGINE_UN_INIT = "23180013";
    public static final String TTS_SYNTHESIZER_UNKNOW = "23180014";
    public static final String TTS_ENGINE_INTERNAL_ERROR = "23180015";
    public static final String TTS_ENGINE_PARAM_ERROR = "23180016";
    public static final String TTS_ENGINE_SYNTHESIZER_BUSY = "23180017";
    public static final String TTS_ENGINE_MEMORY = "23180018";
    public static final String TTS_ENGINE_RUN_ERROR = "23180019";
    public static final String TTS_ENGINE_THREAD_BUSY = "23180020";
    public static final String TTS_SYNTHESIZER_ERROR_MD5 = "23180022";
    public static final String ERROR_CODE_TOKEN_EXPIRED = "23180001";
    public static final String ERROR_CODE_MEDIA_ERROR = "23180021";
    public static final String ERROR_CODE_PARAMS_NOT_AVAILABLE_TXT_TRANSCODING_FAULT = "23180003";
    public static final String ERROR_CODE_RESPONSE_NOT_AVAILABLE_ISNULL_FAULT = "23180004";
    public static final String ERROR_CODE_RESPONSE_NOT_AVAILABLE_ANALYSIS_FAULT = "23180005";
    public static final String ERROR_CODE_ERROR_INFO = "23180006";
    public static final String ERROR_CODE_AUTHOR_ERROR = "23180008";
    public static final String ERROR_CODE_STRING_NULL = "23180010";
    public static final String TTS_ERROR_OVERLENGTH_OF_INCOMING_TEXT = "23180011";
    public static final String ERROR_CODE_PARAMS_NOT_AVAILABLE = "23180012";
    public static final String ERROR_CODE_OFFLINE_INIT_ERROR = "23180009";
    public static final String TTS_SYNTHESIZER_SUCCESS = "23180007";
    public static final String TTS_ENGINE_UNINIT_ERROR = "23180024";
    public static final String TTS_ENGINE_LOAD_MODE_ERROR = "23180025";
    public static final String TTS_ENGINE_GET_SPEAKID_ERROR = "23180026";
    public static final String TTS_ENGINE_THREAD_ERROR = "23180027";
    public static final String ERROR_CODE_OFFLINE_VOICE_FILE_ERROR = "23180023";
    /**
     * Numeric results from the native engine. Zero means success, and 1 to 7 are each mapped to
     * one of the string codes above by convertEngineErrorToSDKError.
     */
    public static final long TTS_SUCCESS = 0;
    //tts engine未初始化
    public static final long TTS_ENGINE_UNINIT = 1;
    //tts engine繁忙
    public static final long TTS_ENGINE_BUSY = 2;
    //tts engine传入参数错误
    public static final long TTS_ENGINE_PARAM_ERR = 3;
    //tts engine传入文本长度过长
    public static final long TTS_ENGINE_TEXT_TOO_LONG = 4;
    //tts engine内存空间不足
    public static final long TTS_ENGINE_MEM_ERR = 5;
    //engine内部运行错误
    public static final long TTS_ENGINE_RUNTIME_ERR = 6;
    //tts engine多线程busy
    public static final long TTS_THREAD_BUSY = 7;
    /**
     * 中文语种
     */
    public static final String LANGUAGE_ZH = "ZH";
    /**
     * Static, so a single value is shared by every caller in the process; it starts as false.
     */
    private static boolean isDebug = false;
    /**
     * Starts at 20 and is stored exactly as passed to setSynthesisCacheBufferSize, with no range
     * check.
     */
    private static int synthesisCacheBufferSize = 20;

    /**
     * Builds a new BakerError on each call, so the result is never null. For example, code 4
     * yields TTS_ERROR_OVERLENGTH_OF_INCOMING_TEXT with the text-too-long message. Code 8 or -1
     * matches no branch and keeps the internal-error defaults.
     */
    public static BakerError convertEngineErrorToSDKError(long code) {
        BakerError error = new BakerError();
        // Defaults are set first so that any code outside 0 to 7 still returns a populated
        // internal-error result.
        error.setCode(TTS_ENGINE_INTERNAL_ERROR);
        error.setMessage("离线引擎内部错误");

        // Success is also returned as a BakerError, so callers must inspect the code rather than
        // test for null.
        if (code == TTS_SUCCESS) {
            error.setCode(TTS_SYNTHESIZER_SUCCESS);
            error.setMessage("接口函数调用成功");
        } else if (code == TTS_ENGINE_UNINIT) {
            // Engine result 1 maps to TTS_ENGINE_UNINIT_ERROR, not to the similarly named
            // TTS_ENGINE_UN_INIT string.
            error.setCode(TTS_ENGINE_UNINIT_ERROR);
            error.setMessage("引擎没有被成功初始化");
        } else if (code == TTS_ENGINE_BUSY) {
            error.setCode(TTS_ENGINE_SYNTHESIZER_BUSY);
            error.setMessage("接口函数被多次调用(不同接口函数不能同时被调用)");
        } else if (code == TTS_ENGINE_PARAM_ERR) {
            error.setCode(TTS_ENGINE_PARAM_ERROR);
            error.setMessage("传给接口的参数有错误");
        } else if (code == TTS_ENGINE_TEXT_TOO_LONG) {
            error.setCode(TTS_ERROR_OVERLENGTH_OF_INCOMING_TEXT);
            error.setMessage("传给引擎的合成文本长度超过引擎支持的最大长度");
        } else if (code == TTS_ENGINE_MEM_ERR) {
            error.setCode(TTS_ENGINE_MEMORY);
            error.setMessage("引擎内存空间不足");
        } else if (code == TTS_ENGINE_RUNTIME_ERR) {
            error.setCode(TTS_ENGINE_RUN_ERROR);
            error.setMessage("引擎内部运行时错误，当前合成失败");
        } else if (code == TTS_THREAD_BUSY) {
            // Result 7 is separate from result 2: per its message, it covers interface functions
            // called concurrently on the same thread.
            error.setCode(TTS_ENGINE_THREAD_BUSY);
            error.setMessage("同线程的接口函数被多次调用(同线程的不同接口函数不能同时被调用)");
        }

        // Every matched branch overwrites both the code and the message, so no default text
        // survives a match.
        return error;
    }

    public static boolean isIsDebug() {
        return isDebug;
    }

    public static void setIsDebug(boolean isDebug) {
        BakerBaseConstants.isDebug = isDebug;
    }

    public static int getSynthesisCacheBufferSize() {
        return synthesisCacheBufferSize;
    }

    /**
     * The value is stored unchanged; zero or negative sizes are not rejected here.
     */
    public static void setSynthesisCacheBufferSize(int synthesisCacheBufferSize) {
        BakerBaseConstants.synthesisCacheBufferSize = synthesisCacheBufferSize;
    }

    /**
     * 合成类型
     */
    public enum SynthesisType {
        ONLINE,    //在线合成
        MIX,       //混合合成
        OFFLINE    //离线合成
    }
}
