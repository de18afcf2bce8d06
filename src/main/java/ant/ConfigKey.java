/*
 * Static getters that read simulator settings from a rescuecore2 Config by fixed key strings.
 * Per-channel settings are looked up by joining CHANNEL_PREFIX, the channel number and a suffix.
 * Only the two perception precision getters pass a fallback value; every other getter reads its
 * key with no default. getTotalAgents is the only getter built on other getters: it adds the three
 * scenario agent counts.
 */
package ant;

import rescuecore2.config.Config;

/**
 * The kernel's config keys the agents read, one getter per key.
 */
public final class ConfigKey {

	private static final String IGNORE_TIME = "kernel.agents.ignoreuntil";
	private static final String CHANNEL_COUNT = "comms.channels.count";
	/**
	 * Joined with a channel number and a suffix by the per-channel getters; for example, channel 1
	 * and ".type" give "comms.channels.1.type".
	 */
	private static final String CHANNEL_PREFIX = "comms.channels.";
	private static final String CHANNEL_PLATOON_MAX = "comms.channels.max.platoon";
	private static final String CHANNEL_CENTRE_MAX = "comms.channels.max.centre";
	private static final String FIRE_MAX_WATER = "fire.tank.maximum";
	private static final String FIRE_MAX_POWER = "fire.extinguish.max-sum";
	private static final String FIRE_MAX_DISTANCE = "fire.extinguish.max-distance";
	private static final String PERCEPTION_MAX_DISTANCE = "perception.los.max-distance";
	private static final String PERCEPTION_PRECISION_HP = "perception.los.precision.hp";
	private static final String PERCEPTION_PRECISION_DAMAGE = "perception.los.precision.damage";
	private static final String CLEAR_REPAIR_DISTANCE = "clear.repair.distance";
	private static final String TOTAL_FBS = "scenario.agents.fb";
	private static final String TOTAL_PFS = "scenario.agents.pf";
	private static final String TOTAL_ATS = "scenario.agents.at";

	// the codec divides by the precisions, so they must never be 0
	private static final int PERCEPTION_PRECISION_HP_DEFAULT = 1000;
	/**
	 * This value and the one above are returned only when the key is absent, because they are
	 * passed as the second argument of getIntValue.
	 */
	private static final int PERCEPTION_PRECISION_DAMAGE_DEFAULT = 100;

	/**
	 * The constructor is private, so the class is only used through its static getters.
	 */
	private ConfigKey() {
	}

	public static int getIgnoreTime(Config config) {
		return config.getIntValue(IGNORE_TIME);
	}

	public static int getChannelCount(Config config) {
		return config.getIntValue(CHANNEL_COUNT);
	}

	/**
	 * @return "voice" or "radio"
	 */
	public static String getChannelType(Config config, int channel) {
		// Read as a raw string, not an int; for channel 2 the key is "comms.channels.2.type".
		return config.getValue(CHANNEL_PREFIX + channel + ".type");
	}

	public static int getChannelMessageSize(Config config, int channel) {
		// For channel 0 the key is "comms.channels.0.messages.size".
		return config.getIntValue(CHANNEL_PREFIX + channel + ".messages.size");
	}

	public static int getChannelMessageMax(Config config, int channel) {
		// For channel 0 the key is "comms.channels.0.messages.max".
		return config.getIntValue(CHANNEL_PREFIX + channel + ".messages.max");
	}

	public static int getChannelBandWidth(Config config, int channel) {
		// For channel 3 the key is "comms.channels.3.bandwidth".
		return config.getIntValue(CHANNEL_PREFIX + channel + ".bandwidth");
	}

	public static int getChannelPlatoonMax(Config config) {
		return config.getIntValue(CHANNEL_PLATOON_MAX);
	}

	public static int getChannelCentreMax(Config config) {
		return config.getIntValue(CHANNEL_CENTRE_MAX);
	}

	public static int getFireMaxWater(Config config) {
		return config.getIntValue(FIRE_MAX_WATER);
	}

	/**
	 * @return the most water one extinguish command may use
	 */
	public static int getFireMaxPower(Config config) {
		return config.getIntValue(FIRE_MAX_POWER);
	}

	public static int getFireMaxDistance(Config config) {
		return config.getIntValue(FIRE_MAX_DISTANCE);
	}

	public static int getPerceptionMaxDistance(Config config) {
		return config.getIntValue(PERCEPTION_MAX_DISTANCE);
	}

	public static int getPerceptionPrecisionHp(Config config) {
		// Falls back to PERCEPTION_PRECISION_HP_DEFAULT when the config has no such key.
		return config.getIntValue(PERCEPTION_PRECISION_HP, PERCEPTION_PRECISION_HP_DEFAULT);
	}

	public static int getPerceptionPrecisionDamage(Config config) {
		// Falls back to PERCEPTION_PRECISION_DAMAGE_DEFAULT when the config has no such key.
		return config.getIntValue(PERCEPTION_PRECISION_DAMAGE, PERCEPTION_PRECISION_DAMAGE_DEFAULT);
	}

	public static int getClearRepairDistance(Config config) {
		return config.getIntValue(CLEAR_REPAIR_DISTANCE);
	}

	public static int getTotalFBs(Config config) {
		return config.getIntValue(TOTAL_FBS);
	}

	public static int getTotalPFs(Config config) {
		return config.getIntValue(TOTAL_PFS);
	}

	public static int getTotalATs(Config config) {
		return config.getIntValue(TOTAL_ATS);
	}

	/**
	 * @return the number of platoon agents: fire brigades, police forces and ambulance teams
	 */
	public static int getTotalAgents(Config config) {
		// All three scenario keys must be present, since none of these getters has a default. For
		// example, 10 fire brigades, 8 police forces and 6 ambulance teams give 24.
		return getTotalFBs(config) + getTotalPFs(config) + getTotalATs(config);
	}
}
