/*
 * Encrypts a whole number of 16-byte blocks with SEED in CBC mode and adds no padding, so the
 * output has exactly the input's length.
 */
package com.dalronia.certmanager;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SEED 블록 암호(RFC 4269), Bouncy Castle의 SEEDEngine 사용
 */
public class SEED
{
    /**
     * CBC 모드 암호화 (패딩 없음, 입력은 16바이트 블록 단위)
     */
    public byte[] CBCEncrypt(byte[] plain, byte[] iv, byte[] key) {
        BlockCipher cipher = CBCBlockCipher.newInstance(new SEEDEngine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), iv));

        byte[] result = new byte[plain.length];
        // The input length must be a multiple of the block size, and blocks must go in order
        // because each one is chained to the ciphertext of the block before it.
        for (int i = 0; i < plain.length; i += cipher.getBlockSize()) {
            cipher.processBlock(plain, i, result, i);
        }
        return result;
    }
}
