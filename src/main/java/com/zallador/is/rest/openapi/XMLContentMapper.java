package com.zallador.is.rest.openapi;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.util.coder.IDataJSONCoder;

import java.io.IOException;

/**
 * Maps XML content to and from the fields of a document; the root element is named after the
 * container field.
 */
public class XMLContentMapper extends JSONContentMapper {

	private static final XmlMapper XML = new XmlMapper();

	public XMLContentMapper(String source) {
		super(source);
	}

	protected IData parse(byte[] content) throws IOException {
		return new IDataJSONCoder().decodeFromBytes(JSON.writeValueAsBytes(XML.readValue(content, Object.class)));
	}

	protected String write(IData content, NSField containerField) throws IOException {
		return XML.writer().withRootName(containerField.getName()).writeValueAsString(content);
	}
}
