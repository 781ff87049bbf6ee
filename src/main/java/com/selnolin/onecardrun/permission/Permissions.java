package com.selnolin.onecardrun.permission;

enum Permissions {

    // 授权
    GRANTED,

    // 拒绝
    DENIED,

    // 无法找到
    NOT_FOUND
}
