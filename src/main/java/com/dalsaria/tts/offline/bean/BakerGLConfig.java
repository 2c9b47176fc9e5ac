/*
 * Mutable holder of five integer settings. Its constructor sets the defaults 200, 800, 2048, 20
 * and 0 for win_shift, win_len, n_fft, maxit and spec_adjust_db. Setters overwrite them with no
 * range checks.
 */
package com.dalsaria.tts.offline.bean;

public class BakerGLConfig {
    private int win_shift;
    private int win_len;
    private int n_fft;
    private int maxit = 20;
    private int spec_adjust_db;

    public BakerGLConfig() {
        this.win_shift = 200;
        this.win_len = 800;
        this.n_fft = 2048;
        this.maxit = 20;
        this.spec_adjust_db = 0;
    }

    public int getWin_shift() {
        return win_shift;
    }

    public void setWin_shift(int win_shift) {
        this.win_shift = win_shift;
    }

    public int getWin_len() {
        return win_len;
    }

    public void setWin_len(int win_len) {
        this.win_len = win_len;
    }

    public int getN_fft() {
        return n_fft;
    }

    public void setN_fft(int n_fft) {
        this.n_fft = n_fft;
    }

    public int getMaxit() {
        return maxit;
    }

    public void setMaxit(int maxit) {
        this.maxit = maxit;
    }

    public int getSpec_adjust_db() {
        return spec_adjust_db;
    }

    public void setSpec_adjust_db(int spec_adjust_db) {
        this.spec_adjust_db = spec_adjust_db;
    }
}
