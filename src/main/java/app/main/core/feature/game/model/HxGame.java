package app.main.core.feature.game.model;

/**
 * 游戏分类下的一个游戏（接口数据，Gson 解析）
 */
public class HxGame {
}
