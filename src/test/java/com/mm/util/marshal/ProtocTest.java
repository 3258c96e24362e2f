/*
 * Round-trips protobuf messages through the program's serialisers. These are the plain JSON
 * handle, the account handle that wraps JSON in DES, and a pair of RSA wrappers built on a freshly
 * made key pair. Each test checks that the decoded message equals the one encoded, and the first
 * two tests also check the shape of the text on the wire.
 */
package com.mm.util.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Strings;
import com.mm.exchange.proto.ExAccount;
import com.mm.exchange.proto.ExCommon;
import com.mm.exchange.proto.ExTinyLove;
import com.mm.network.TinyLoveUrl;

import java.util.Base64;
import java.util.Map;

import org.junit.Test;

public class ProtocTest {

    @Test
    public void jsonRoundTripKeepsSnakeCaseFieldNames() {
        ExTinyLove.ExMoodRet mood = ExTinyLove.ExMoodRet.newBuilder().setId("42").setContent("晴天")
                .setGender(ExCommon.Gender.FEMALE).setBgColor(0xff00ff).build();
        String json = Protoc.handle.marshal(mood);
        // 0xff00ff is 16711935, so the JSON must hold the snake_case name followed by a colon, a
        // space and that number.
        assertTrue(json, json.contains("\"bg_color\": " + 0xff00ff));
        assertEquals(mood, Protoc.handle.unmarshal(ExTinyLove.ExMoodRet.newBuilder(), json).build());
    }

    @Test
    public void accountCallsAreDesWrappedJson() {
        IProtocSerial coder = TinyLoveUrl.getAccountProtocHandle();
        ExAccount.ExLogin login = ExAccount.ExLogin.newBuilder().setUid("imei-1")
                .setLogintype(ExAccount.ExLogin.LoginType.IMEI).setDpi(2.0f).build();
        String wire = coder.marshal(login);
        // Only Base64 characters may appear, so the encrypted bytes travel as text.
        assertTrue(wire, wire.matches("[A-Za-z0-9+/=]+"));
        assertEquals(login, coder.unmarshal(ExAccount.ExLogin.newBuilder(), wire).build());
        // Encrypting the same JSON with a different key must give different text, so the handle
        // does not use that key.
        assertNotEquals(wire, Des.encryptDES(Protoc.handle.marshal(login), "otherkey"));
    }

    @Test
    public void rsaWrappersCarryMessagesLongerThanOneBlockBothWays() throws Exception {
        // A new key pair is made on every run; PUB goes to the client wrapper and PRI to the
        // server wrapper.
        Map<String, byte[]> keys = SecureProtoc.initKey();
        // java.util.Base64 turns the ciphertext into text and back for both wrappers.
        Protoc.BSCoder base64 = new Protoc.BSCoder() {
            @Override
            public String encode(byte[] bytes) {
                return Base64.getEncoder().encodeToString(bytes);
            }

            @Override
            public byte[] decode(String s) {
                return Base64.getDecoder().decode(s);
            }
        };
        IProtocSerial client = new SecureProtoc.C2SWrapper(Protoc.handle, keys.get("PUB"), base64);
        IProtocSerial server = new SecureProtoc.S2CWrapper(Protoc.handle, keys.get("PRI"), base64);
        // The content is 600 UTF-8 bytes (200 three-byte characters), which the test name counts
        // as longer than one block, so the wrappers must split and rejoin blocks.
        ExTinyLove.ExMoodRet mood = ExTinyLove.ExMoodRet.newBuilder().setContent(Strings.repeat("晴天", 100)).build();
        assertEquals(mood, server.unmarshal(ExTinyLove.ExMoodRet.newBuilder(), client.marshal(mood)).build());
        // This checks the reverse direction: the side holding the private key encodes and the side
        // holding the public key decodes.
        assertEquals(mood, client.unmarshal(ExTinyLove.ExMoodRet.newBuilder(), server.marshal(mood)).build());
    }
}
