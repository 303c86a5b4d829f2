package com.aspose.cells;

public class ImageFormat
{
}
