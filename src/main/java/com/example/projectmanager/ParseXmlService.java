package com.example.projectmanager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析更新服务器的版本文件（sxt_version.xml）：根元素下每个子元素的名称和文字，
 * 如 version、name、url、updateinfo。
 */
public class ParseXmlService {

	public HashMap<String, String> parseXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(inStream);
		NodeList childNodes = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				hashMap.put(element.getNodeName(), element.getTextContent().trim());
			}
		}
		return hashMap;
	}
}
