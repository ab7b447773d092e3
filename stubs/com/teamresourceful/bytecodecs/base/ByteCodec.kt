// Stand-in for the bytecodecs library's codec interface; callers write their own codecs.
package com.teamresourceful.bytecodecs.base

import io.netty.buffer.ByteBuf

interface ByteCodec<T> {
    fun encode(value: T, buffer: ByteBuf)
    fun decode(buffer: ByteBuf): T
}
