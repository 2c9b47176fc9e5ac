/*
 * Mutable holder of engine debug and parallelism options with snake_case fields. By default both
 * parallelism values are 0, the speed, phone and interval outputs are on, aligned-interval output
 * is off, and skip_warming_up is false. Each getter returns its field unchanged, and each setter
 * stores its argument without checks, so any int, including a negative one, is accepted.
 */
package com.dalsaria.tts.offline.bean;

public class BakerDebugConfig {

    /**
     * 控制TF运算时算子起即线程数
     */
    private int inter_parallelism = 0;
    /**
     * 控制TF运算内算子间并行度
     */
    private int intra_parallelism = 0;
    /**
     * 输出语音每帧合成的时间以及实时因子
     */
    private boolean info_about_syn_speed = true;
    /**
     * 输出语音合成时文本的音素序列信息
     */
    private boolean info_about_phones = true;
    /**
     * 输出语音合成的具体时间戳
     */
    private boolean open_output_interval = true;

    /**
     * 输出语音合成的对齐时间戳
     */
    private boolean open_output_align_interval = false;

    /**
     * Off by default; BakerTtsAttention turns it on when it creates the config for an sp2Split of
     * 1.
     */
    public boolean isOpen_output_align_interval() {
        return open_output_align_interval;
    }

    public void setOpen_output_align_interval(boolean open_output_align_interval) {
        this.open_output_align_interval = open_output_align_interval;
    }

    /**
     * 跳过解码器的热身工作直接初始化模型
     */
    private boolean skip_warming_up;

    /**
     * Both parallelism settings start at 0 through their field initialisers.
     */
    public int getInter_parallelism() {
        return inter_parallelism;
    }

    public void setInter_parallelism(int inter_parallelism) {
        this.inter_parallelism = inter_parallelism;
    }

    public int getIntra_parallelism() {
        return intra_parallelism;
    }

    public void setIntra_parallelism(int intra_parallelism) {
        this.intra_parallelism = intra_parallelism;
    }

    public boolean isInfo_about_syn_speed() {
        return info_about_syn_speed;
    }

    public void setInfo_about_syn_speed(boolean info_about_syn_speed) {
        this.info_about_syn_speed = info_about_syn_speed;
    }

    public boolean isInfo_about_phones() {
        return info_about_phones;
    }

    public void setInfo_about_phones(boolean info_about_phones) {
        this.info_about_phones = info_about_phones;
    }

    public boolean isOpen_output_interval() {
        return open_output_interval;
    }

    public void setOpen_output_interval(boolean open_output_interval) {
        this.open_output_interval = open_output_interval;
    }

    /**
     * skip_warming_up has no initialiser, so it starts as the Java default, false.
     */
    public boolean isSkip_warming_up() {
        return skip_warming_up;
    }

    public void setSkip_warming_up(boolean skip_warming_up) {
        this.skip_warming_up = skip_warming_up;
    }
}
