/*
 * Stand-in for the card reader SDK's configuration client (not on these machines). The real one
 * asks the vendor's configuration service for the audio settings that suit a phone model; this
 * one answers itself, with the plain audio settings of the stand-in reader for any model, in the
 * same XML shape, so that nothing is sent to the address the app names.
 */
package com.syvivia.mobile.android.mtlib.config;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class MTSCRAConfig {
    private final String mVersion;

    public MTSCRAConfig(String version) {
        mVersion = version;
    }

    public String getConfigurationXML(String user, String password, int readerType, SCRAConfigurationDeviceInfo deviceInfo,
                                      String url, int timeoutMs) {
        String model = deviceInfo.mProperties.containsKey(5) ? deviceInfo.mProperties.get(5) : "";
        String platform = deviceInfo.mProperties.containsKey(3) ? deviceInfo.mProperties.get(3) : "";
        return "<ProcessMessageResponse><Version>" + mVersion + "</Version>"
                + "<Property Key=\"" + model + "\" Value=\"INPUT_SAMPLE_RATE_IN_HZ=48000,PWR_OUTPUT_FREQUENCY=18000,"
                + "READER_TYPE=" + readerType + ",PLATFORM=" + platform + "\"/></ProcessMessageResponse>";
    }

    public ProcessMessageResponse getConfigurationResponse(String xml) throws Exception {
        ProcessMessageResponse response = new ProcessMessageResponse();
        NodeList properties = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            response.mProperties.put(property.getAttribute("Key"), property.getAttribute("Value"));
        }
        return response;
    }

    /** The settings for the model, "" when the answer has none for it. */
    public String getConfigurationParams(String model, ProcessMessageResponse response) {
        for (Map.Entry<String, String> property : response.mProperties.entrySet()) {
            if (property.getKey().equalsIgnoreCase(model)) {
                return property.getValue();
            }
        }
        return "";
    }
}
