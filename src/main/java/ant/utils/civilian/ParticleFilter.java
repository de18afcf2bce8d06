package ant.utils.civilian;

import java.util.Arrays;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Predicts the health of one civilian from the observed hp, damage and buriedness.
 * Each particle is a guess (hp, damage, growth k) of the civilian's health. As in the misc simulator the damage
 * grows every step by k * damage^2 and the hp falls by the damage. An observation weights the particles by how
 * well they predicted it and draws the new ones from them, so that k is learnt; hp and damage are observed rounded
 * (perception precision, messages), a small value exactly. A civilian without damage does not die.
 * getDeadTime() gives the particles' death steps in absolute time, ascending, so index i is about the i-th percentile.
 * The random numbers come from a fixed seed: the same inputs give the same prediction.
 */
public class ParticleFilter {
	private static final Log log = LogFactory.getLog(ParticleFilter.class);

	private static final int PARTICLE_NUM = 100;

	/** death time of a civilian who does not die: after the end of any simulation */
	private static final int NEVER_DEAD_TIME = 1000;

	private static final int MAX_HP = 10000;

	/** observation noise, half the default perception precisions of hp (1000) and damage (100) */
	private static final double HP_NOISE = 500;
	private static final double DMG_NOISE = 50;

	/** largest damage growth k of the misc simulator: collapse damage, and bury damage while buried */
	private static final double K_COLLAPSE = 0.00025;
	private static final double K_BURY = 0.000035;

	/** relative spread given to the kept particles */
	private static final double JITTER = 0.05;

	private static final long SEED = 20120517L;

	private final Random random = new Random(SEED);

	private final double[] hp = new double[PARTICLE_NUM];
	private final double[] dmg = new double[PARTICLE_NUM];
	private final double[] k = new double[PARTICLE_NUM];

	private final int[] deadTime = new int[PARTICLE_NUM];

	/** time of the particles' state, -1 before the first observation */
	private int time = -1;

	private int obsHp;
	private int obsDmg;
	private int obsTime = -1;
	private boolean observed;

	private int bury;

	private boolean needResample;

	public ParticleFilter() {
		Arrays.fill(deadTime, NEVER_DEAD_TIME);
	}

	public void setHp(int hp, int time) {
		obsHp = hp;
		obsTime = time;
		observed = true;
	}

	public void setDmg(int dmg, int time) {
		obsDmg = dmg;
		obsTime = time;
		observed = true;
	}

	public void setBury(int buriedness) {
		bury = buriedness;
	}

	/**
	 * Forget what was learnt: at the next step the particles start again from the last observation.
	 */
	public void setParticlesNeedResample() {
		needResample = true;
	}

	/**
	 * Take in the observations given since the last step and advance the particles to time.
	 */
	public void step(int time) {
		if ((observed || needResample) && obsTime >= 0) {
			if (this.time < 0 || needResample || obsTime < this.time) {
				reset();
			} else {
				advance(obsTime);
				if (!resample()) {
					log.debug("observation (" + obsHp + "," + obsDmg + ")@" + obsTime + " explained by no particle");
					reset();
				}
			}
			observed = false;
			needResample = false;
			predictDeadTime();
		}
		advance(time);
	}

	/**
	 * Death steps (absolute time) of the particles, ascending.
	 */
	public int[] getDeadTime() {
		return deadTime;
	}

	/** new particles around the observation, with growths from the prior */
	private void reset() {
		double kMax = K_COLLAPSE + (bury > 0 ? K_BURY : 0);
		for (int i = 0; i < PARTICLE_NUM; i++) {
			k[i] = random.nextDouble() * kMax;
			hp[i] = obsHp <= 0 ? 0 : Math.min(MAX_HP, obsHp + (random.nextDouble() * 2 - 1) * noise(obsHp, HP_NOISE));
			dmg[i] = obsDmg <= 0 ? 0 : obsDmg + (random.nextDouble() * 2 - 1) * noise(obsDmg, DMG_NOISE);
		}
		time = obsTime;
	}

	/** noise of an observed value: a small value can only be exact, not rounded to the precision */
	private static double noise(int observed, double noise) {
		return Math.max(1, Math.min(noise, observed / 2.0));
	}

	/**
	 * Weight the particles by the observation and draw the new ones (systematic resampling). A particle alive while
	 * the civilian is seen dead, or the other way round, or hurt while he is seen unhurt, or the other way round,
	 * cannot explain the observation: the model never changes these.
	 * 
	 * @return false if no particle explains the observation
	 */
	private boolean resample() {
		double[] w = new double[PARTICLE_NUM];
		double sum = 0;
		for (int i = 0; i < PARTICLE_NUM; i++) {
			if ((hp[i] > 0) == (obsHp > 0) && (dmg[i] > 0) == (obsDmg > 0)) {
				double dh = (hp[i] - obsHp) / noise(obsHp, HP_NOISE);
				double dd = (dmg[i] - obsDmg) / noise(obsDmg, DMG_NOISE);
				w[i] = Math.exp(-0.5 * (dh * dh + dd * dd));
				sum += w[i];
			}
		}
		if (!(sum > 0)) {
			return false;
		}
		double[] oldHp = hp.clone();
		double[] oldDmg = dmg.clone();
		double[] oldK = k.clone();
		double step = sum / PARTICLE_NUM;
		double u = random.nextDouble() * step;
		double acc = w[0];
		int j = 0;
		for (int i = 0; i < PARTICLE_NUM; i++, u += step) {
			while ((u > acc || w[j] == 0) && j < PARTICLE_NUM - 1) {
				acc += w[++j];
			}
			hp[i] = oldHp[j] * (1 + JITTER * random.nextGaussian());
			dmg[i] = oldDmg[j] * (1 + JITTER * random.nextGaussian());
			k[i] = Math.max(0, oldK[j] * (1 + JITTER * random.nextGaussian()));
		}
		return true;
	}

	private void advance(int to) {
		for (; time >= 0 && time < to; time++) {
			for (int i = 0; i < PARTICLE_NUM; i++) {
				if (hp[i] > 0) {
					hp[i] -= dmg[i];
					dmg[i] += k[i] * dmg[i] * dmg[i];
				}
			}
		}
	}

	private void predictDeadTime() {
		for (int i = 0; i < PARTICLE_NUM; i++) {
			double h = hp[i];
			double d = dmg[i];
			int t = time;
			if (d <= 0 && h > 0) {
				t = NEVER_DEAD_TIME;
			}
			while (h > 0 && t < NEVER_DEAD_TIME) {
				h -= d;
				d += k[i] * d * d;
				t++;
			}
			deadTime[i] = t;
		}
		Arrays.sort(deadTime);
	}
}
