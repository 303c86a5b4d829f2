package com.aspose.cells;

public class Color
{
}
