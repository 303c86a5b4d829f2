package com.aspose.cells;

public class Style
{
}
