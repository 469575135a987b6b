package app.main.core.util.ad;

/**
 * 激励视频奖励到达
 */
public class RewardEvent {
}
