/* Stand-in for the native audio denoiser, which can't be had here: it leaves the samples as they are. */
package com.easefun.polyvrtmp.audioaec;

public class AudioAEC {

    public void InitAudioDeNose(int frameSize, int sampleRate, int channels) {
    }

    public void AudioDeNose44KL(byte[] samples) {
    }

    public void ExitAudioDeNose() {
    }
}
