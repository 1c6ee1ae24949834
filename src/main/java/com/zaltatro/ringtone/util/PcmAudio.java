/*
 * Decodes a WAV or MP3 file into one array of 16-bit mono samples at the source rate, reporting
 * percent read through a counting stream. The decoded array then serves the ringtone maker's
 * waveform (peaks), its suggestion of where a clip should start (loudestStart), and the export of
 * a range as a 16-bit mono WAV file (writeWav). The object cannot be changed after it is built,
 * and a song with no samples is never returned.
 */
package com.zaltatro.ringtone.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * A song read for the ringtone maker: its 16-bit samples mixed down to one channel. Reads WAV
 * (PCM, 8 or 16 bit) and MP3, and writes any part of the song as a WAV file.
 */
public class PcmAudio {

	/** Told how far reading has got, in percent. */
	public interface ProgressListener {
		void onProgress(int percent);
	}

	/**
	 * Each value is the average of all channels at one moment; its length divided by sampleRate is
	 * the duration in seconds.
	 */
	private final short[] samples;
	private final int sampleRate;

	private PcmAudio(short[] samples, int sampleRate) {
		this.samples = samples;
		this.sampleRate = sampleRate;
	}

	public double getDuration() {
		return (double) samples.length / sampleRate;
	}

	/** Reads a WAV file (by its RIFF header) or else an MP3 file; throws when neither holds sound. */
	public static PcmAudio read(File file, ProgressListener listener) throws IOException {
		// The listener is called on the calling thread while reading; a zero-length file counts as
		// length 1 to avoid dividing by zero.
		CountingStream in = new CountingStream(new BufferedInputStream(new FileInputStream(file)), file.length(), listener);
		try {
			// Reading the first four bytes and then resetting lets the chosen decoder start at
			// byte 0. CountingStream's reset also rolls back its count, so the peek does not raise
			// the percent.
			in.mark(4);
			byte[] magic = new byte[4];
			boolean wav = in.read(magic) == 4 && new String(magic, "US-ASCII").equals("RIFF");
			in.reset();
			PcmAudio audio = wav ? readWav(in) : readMp3(in);
			if (audio.samples.length == 0) {
				throw new IOException("no sound in " + file);
			}
			return audio;
		} finally {
			in.close();
		}
	}

	/**
	 * Walks the RIFF chunks: fmt supplies channels, rate and bits, other chunks are skipped, and
	 * the first data chunk is decoded and returned.
	 */
	private static PcmAudio readWav(InputStream in) throws IOException {
		byte[] head = new byte[12];
		readFully(in, head);
		if (!new String(head, 8, 4, "US-ASCII").equals("WAVE")) {
			throw new IOException("not a WAVE file");
		}
		int channels = 0, rate = 0, bits = 0;
		byte[] chunk = new byte[8];
		while (true) {
			readFully(in, chunk);
			String id = new String(chunk, 0, 4, "US-ASCII");
			int size = littleInt(chunk, 4);
			if (id.equals("fmt ")) {
				// RIFF chunks are padded to an even length, so a 17-byte body takes 18 bytes. The
				// same padding applies to skipped chunks.
				byte[] fmt = new byte[size + (size & 1)];
				readFully(in, fmt);
				// Reads the standard WAV fmt fields: format code 1 is plain PCM, channels at byte
				// 2, sample rate at byte 4 and bits per sample at byte 14.
				if (littleShort(fmt, 0) != 1) {
					throw new IOException("not PCM");
				}
				channels = littleShort(fmt, 2);
				rate = littleInt(fmt, 4);
				bits = littleShort(fmt, 14);
			} else if (id.equals("data")) {
				// A data chunk that comes before any fmt chunk leaves channels at 0 and fails
				// here.
				if (channels < 1 || rate < 1 || (bits != 8 && bits != 16)) {
					throw new IOException("unsupported WAVE format");
				}
				byte[] data = new byte[size];
				int n = 0;
				// Stops early if the file is shorter than the declared size; n then counts only
				// the bytes that actually arrived.
				for (int r; n < size && (r = in.read(data, n, size - n)) > 0; n += r) {
				}
				int bytesPerSample = bits / 8;
				// Whole frames only: 10 bytes of 16-bit stereo gives 10 / (2 * 2) = 2 samples, and
				// the leftover bytes are dropped.
				short[] mono = new short[n / (bytesPerSample * channels)];
				for (int i = 0; i < mono.length; i++) {
					int sum = 0;
					for (int c = 0; c < channels; c++) {
						int at = (i * channels + c) * bytesPerSample;
						// 8-bit WAV is unsigned around 128, so it is centred and then scaled to 16
						// bits: byte 255 gives 127 << 8 = 32512, and byte 0 gives -32768.
						sum += bits == 16 ? littleShort(data, at) : ((data[at] & 0xFF) - 128) << 8;
					}
					mono[i] = (short) (sum / channels);
				}
				return new PcmAudio(mono, rate);
			} else {
				skipFully(in, size + (size & 1));
			}
		}
	}

	/**
	 * Decodes every MP3 frame with the JLayer decoder, averages the channels of each frame into
	 * one sample, and collects the samples as little-endian bytes.
	 */
	private static PcmAudio readMp3(InputStream in) throws IOException {
		Bitstream bitstream = new Bitstream(in);
		Decoder decoder = new Decoder();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int rate = 0;
		try {
			for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
				SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				int channels = output.getChannelCount();
				// The rate of the last decoded frame wins; if no frame decodes, it stays 0.
				rate = output.getSampleFrequency();
				short[] buffer = output.getBuffer();
				for (int i = 0; i + channels <= output.getBufferLength(); i += channels) {
					int sum = 0;
					for (int c = 0; c < channels; c++) {
						sum += buffer[i + c];
					}
					int s = sum / channels;
					pcm.write(s & 0xFF);
					pcm.write((s >> 8) & 0xFF);
				}
			}
		} catch (JavaLayerException e) {
			// A decoder error becomes an IOException, so read() reports every format problem the
			// same way.
			throw new IOException("not a readable MP3 file", e);
		}
		byte[] data = pcm.toByteArray();
		short[] mono = new short[data.length / 2];
		for (int i = 0; i < mono.length; i++) {
			mono[i] = (short) littleShort(data, i * 2);
		}
		// A rate of at least 1 keeps getDuration from dividing by zero; an empty result is
		// rejected in read().
		return new PcmAudio(mono, Math.max(rate, 1));
	}

	/** The loudest sample of each frame of the given length, from 0 to 1. */
	public float[] peaks(double frameSeconds) {
		// Samples per bucket: 0.05 s at 44100 Hz gives 2205. The value is at least 1 so a tiny
		// frame still makes progress.
		int frame = Math.max(1, (int) Math.round(frameSeconds * sampleRate));
		// Rounds up, so a last partial frame gets its own peak: 1000 samples in frames of 300 give
		// 4 peaks.
		float[] peaks = new float[(samples.length + frame - 1) / frame];
		for (int i = 0; i < samples.length; i++) {
			// Dividing by 32768 puts full scale, including -32768, at 1.0.
			peaks[i / frame] = Math.max(peaks[i / frame], Math.abs(samples[i]) / 32768f);
		}
		return peaks;
	}

	/** Where the window of the given length with the most energy starts, in seconds; steps of 0.1 s. */
	public double loudestStart(double seconds) {
		// One step is a tenth of a second of samples; at 44100 Hz that is 4410.
		int step = Math.max(1, sampleRate / 10);
		int steps = (samples.length + step - 1) / step;
		double[] energy = new double[steps + 1];
		for (int i = 0; i < samples.length; i++) {
			// Shifted by one so that after the running sum, energy[k] is the total of steps 0 to
			// k-1, and any window's energy is a single subtraction.
			energy[i / step + 1] += (double) samples[i] * samples[i];
		}
		for (int i = 1; i <= steps; i++) {
			energy[i] += energy[i - 1];
		}
		// The window is measured in steps and capped at the song's length: 30 s gives 300 steps.
		int window = Math.min(steps, (int) Math.round(seconds * 10));
		int best = 0;
		for (int s = 1; s + window <= steps; s++) {
			// Strictly greater, so among equal windows the earliest start is kept.
			if (energy[s + window] - energy[s] > energy[best + window] - energy[best]) {
				best = s;
			}
		}
		// Converts steps to seconds and caps the result so that start plus length never passes the
		// end; a song shorter than the window gives 0.
		return Math.min(best / 10.0, Math.max(0, getDuration() - seconds));
	}

	/** Writes the part from start to end (seconds) as a 16-bit mono WAV file. */
	public void writeWav(File file, double start, double end) throws IOException {
		int from = Math.max(0, (int) Math.round(start * sampleRate));
		int to = Math.min(samples.length, (int) Math.round(end * sampleRate));
		// A reversed or out-of-range span gives count 0, and the file then holds a header with an
		// empty data chunk.
		int count = Math.max(0, to - from);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		try {
			out.writeBytes("RIFF");
			// Standard 44-byte PCM WAV header: RIFF size is 36 plus the data bytes, fmt size 16,
			// format 1 with one channel, byte rate rate*2, block align 2 and 16 bits per sample.
			writeLittleInt(out, 36 + count * 2);
			out.writeBytes("WAVEfmt ");
			writeLittleInt(out, 16);
			out.write(new byte[] { 1, 0, 1, 0 });
			writeLittleInt(out, sampleRate);
			writeLittleInt(out, sampleRate * 2);
			out.write(new byte[] { 2, 0, 16, 0 });
			out.writeBytes("data");
			writeLittleInt(out, count * 2);
			for (int i = from; i < to; i++) {
				out.write(samples[i] & 0xFF);
				out.write((samples[i] >> 8) & 0xFF);
			}
		} finally {
			out.close();
		}
	}

	private static void writeLittleInt(OutputStream out, int v) throws IOException {
		out.write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}

	private static int littleShort(byte[] b, int at) {
		// Sign-extends: bytes 0xFF 0xFF give -1, and bytes 0x00 0x80 give -32768.
		return (short) ((b[at] & 0xFF) | (b[at + 1] << 8));
	}

	private static int littleInt(byte[] b, int at) {
		// Only the top byte is left unmasked, so its sign carries into the int result.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] << 24);
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		// Loops because one read may return fewer bytes than asked; reaching end of stream before
		// the buffer is full throws.
		for (int n = 0, r; n < b.length; n += r) {
			if ((r = in.read(b, n, b.length - n)) < 0) {
				throw new IOException("file ends early");
			}
		}
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			// Treats a skip of 0 as end of file, so the loop cannot spin forever.
			if (s <= 0) {
				throw new IOException("file ends early");
			}
			n -= s;
		}
	}

	/** Counts the bytes read and tells the listener each new percent of the file. */
	private static class CountingStream extends FilterInputStream {
		private final long length;
		private final ProgressListener listener;
		private long count;
		private long marked;
		private int percent = -1;

		CountingStream(InputStream in, long length, ProgressListener listener) {
			super(in);
			this.length = Math.max(1, length);
			this.listener = listener;
		}

		/**
		 * The listener is called only when the whole percent changes, so a file of several
		 * megabytes triggers at most about 101 calls.
		 */
		private void counted(long n) {
			if (n > 0) {
				count += n;
				int p = (int) Math.min(100, count * 100 / length);
				if (p != percent && listener != null) {
					percent = p;
					listener.onProgress(p);
				}
			}
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			counted(b < 0 ? 0 : 1);
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int n = super.read(b, off, len);
			counted(n);
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			long s = super.skip(n);
			counted(s);
			return s;
		}

		@Override
		public synchronized void mark(int limit) {
			super.mark(limit);
			// Saves the count so that reset can return to it along with the position.
			marked = count;
		}

		@Override
		public synchronized void reset() throws IOException {
			super.reset();
			count = marked;
		}
	}
}
