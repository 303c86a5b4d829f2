package com.aspose.cells;

public class SheetRender
{
}
