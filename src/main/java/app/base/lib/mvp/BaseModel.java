package app.base.lib.mvp;

/**
 * MVP 的 Model 基类
 */
public class BaseModel {
}
