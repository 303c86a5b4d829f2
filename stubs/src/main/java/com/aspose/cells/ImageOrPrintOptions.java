package com.aspose.cells;

public class ImageOrPrintOptions
{
}
