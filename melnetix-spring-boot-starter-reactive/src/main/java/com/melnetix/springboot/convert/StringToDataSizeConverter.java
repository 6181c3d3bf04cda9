package com.melnetix.springboot.convert;

import org.springframework.core.convert.converter.Converter;
import org.springframework.util.unit.DataSize;

/**
 * Converts text such as {@code 10MB} or {@code 512} (bytes) to a {@link DataSize}.
 */
public class StringToDataSizeConverter implements Converter<String, DataSize> {

    @Override
    public DataSize convert(String source) {
        return DataSize.parse(source.trim());
    }

}
