package com.veldavan.face.api;

/**
 * 核心意愿确认服务接口，由 {@link com.veldavan.wish.api.IDTWishFragment} 扩展。
 */
public interface IDTWish {
}
