package com.easefun.polyvrtmp;

/**
 * 旧版推流客户端，已被隐藏，仅保留类型以兼容已废弃的方法
 */
@Deprecated
public class PublishClient {
}
