package com.aspose.cells;

public class LoadOptions
{
}
