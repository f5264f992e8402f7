/*
 * Tests request 1401, which loads a user's enterprise seals. On success, enterPriseResultInfo
 * holds the company name and each seal's name with its image as Base64, in the order the seals
 * were listed. Refused users, and a seal whose image cannot be fetched, end the request with
 * errors.
 */
package cn.org.bjca.signet.component.core.sign;

import static org.junit.Assert.assertEquals;

import cn.org.bjca.signet.component.core.HostTestBase;

import org.junit.Test;

import java.util.ArrayList;

public class SealLoaderTest extends HostTestBase {

    @Test
    public void loadsEachSealWithItsImageInOrder() throws Exception {
        String info = assertOk(run(1401, "MSSP_ID", registerWithCerts("AC-1001"))).get("enterPriseResultInfo").toString();
        assertEquals("{\"gongsiname\":\"示例科技有限公司\",\"value\":[{\"name\":\"公章\",\"imgurl\":"
                + "\"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==\"},"
                + "{\"name\":\"合同专用章\",\"imgurl\":\"U0VBTC0wMDItSU1BR0U=\"}]}", info);
    }

    @Test
    public void refusalsAndALostServerFinishWithErrors() throws Exception {
        // Each refused id gets its own error code: 0x80002001, 0x80005001 or 0x80005002.
        assertError(run(1401, "MSSP_ID", "U-0000"), "0x80002001");
        assertError(run(1401, "MSSP_ID", "U-1003"), "0x80005001");
        assertError(run(1401, "MSSP_ID", "U-1002"), "0x80005002");
        // the seal list comes back and its image can't be had (sendRequestSync gives null)
        fakeServer(path -> path.endsWith("/userlogin") ? "{\"errCode\":\"0\",\"accessToken\":\"T\"}"
                : path.endsWith("/getenterpriseseal") ? "{\"errCode\":\"0\",\"name\":\"N\",\"enterpriseSeal\":[{\"imageID\":\"I\",\"name\":\"S\"}]}" : null, new ArrayList<>());
        // With the image missing, the whole request fails with an empty code instead of returning
        // the seals without their images.
        assertError(run(1401, "MSSP_ID", "U-1001"), "");
    }
}
