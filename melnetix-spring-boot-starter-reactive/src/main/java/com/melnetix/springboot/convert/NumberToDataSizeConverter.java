package com.melnetix.springboot.convert;

import org.springframework.core.convert.converter.Converter;
import org.springframework.util.unit.DataSize;

/**
 * Converts a number of bytes to a {@link DataSize}.
 */
public class NumberToDataSizeConverter implements Converter<Number, DataSize> {

    @Override
    public DataSize convert(Number source) {
        return DataSize.ofBytes(source.longValue());
    }

}
